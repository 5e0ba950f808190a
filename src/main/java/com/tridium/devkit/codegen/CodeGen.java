package com.tridium.devkit.codegen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;

/**
 * Expands $(name) macros in a template from a string map, with $(if.name) ... $(end.name) blocks
 * kept only when the name is set through putif.
 */
public class CodeGen {
    public CodeGen() {
    }

    public String get(String key) {
        String s = macros.get(key);
        // A missing macro stops generation instead of writing an empty value.
        if (s == null) throw new IllegalStateException("Missing macro " + key);
        return s;
    }

    public void put(String key, String value) {
        macros.put(key, value);
    }

    public boolean getif(String key) {
        return ifs.get(key) != null;
    }

    public void putif(String key, boolean b) {
        // Putting false removes the key, so getif only tests whether the key is present.
        if (b) ifs.put(key, "true");
        else ifs.remove(key);
    }

    public void process(FilePath in, FilePath out) throws Exception {
        process(
            ((BIFile) BOrd.make(in).get()).getInputStream(),
            ((BIFile) BOrd.make(out).get()).getOutputStream());
    }

    public void process(File in, File out) throws Exception {
        process(
            new BufferedInputStream(new FileInputStream(in)),
            new BufferedOutputStream(new FileOutputStream(out)));
    }


    public void process(InputStream in, OutputStream out)
        throws Exception {
        String skip = null;
        boolean skipNewline = false;
        int c;
        // Reading stops on a zero byte as well as at end of stream, so a template with a NUL byte
        // is cut short there.
        try {
        while ((c = in.read()) > 0) {
            // don't write newline after a macro if or end.
            if (c == '\n' && skipNewline) {
                skipNewline = false;
                continue;
            }
            skipNewline = false;

            // copy all char to output until we find $(
            if (c != '$') {
                if (skip == null)
                    out.write(c);
                continue;
            }
            // If the '$' is the last byte, d is -1 and only the '$' is written.
            int d = in.read();

            // if we find $( then start new macro
            if (d != '(') {
                if (skip == null) {
                    out.write(c);
                    if (d >= 0) out.write(d);
                }
                continue;
            }

            // read until close paren or EOF
            StringBuffer s = new StringBuffer();
            String key;
            while (true) {
                c = in.read();
                // An unclosed marker at end of input still gets used as a key, holding whatever
                // text was read.
                if (c <= 0 || c == ')') break;
                s.append((char) c);
            }
            key = s.toString();

            // handle special macro name cases

            if (key.startsWith("if.")) {
                key = key.substring(3);
                // Only one skipped block is tracked: a nested if inside a skipped block leaves the
                // outer state, and only the end with the matching name clears it.
                if (skip == null && !getif(key)) skip = key;
                skipNewline = true;
                continue;
            }

            if (key.startsWith("end.")) {
                key = key.substring(4);
                // An end whose name differs from the skipped one leaves skipping on, so in
                // "$(if.a)x$(end.b)" x and everything after it stay hidden.
                if (skip != null && skip.equals(key)) skip = null;
                skipNewline = true;
                continue;
            }

            if (skip == null) {
                // Values are trimmed, and getBytes uses the platform default charset.
                out.write(get(key).trim().getBytes());
            }
        }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }


    /**
     * Line-based variant: if/end markers work on whole lines, the marker lines are dropped, and
     * nesting is handled by recursion.
     */
    public void process2(InputStream input, OutputStream output)
        throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        PrintWriter out = new PrintWriter(output);
        String line = null;
        try {
        while ((line = in.readLine()) != null) {
            if (line.indexOf("$(if.") > -1)
                processMacro(line, in, out);
            else {
                out.println(replaceMarkers(line));

            }
        }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private void processMacro(String line, BufferedReader in, PrintWriter out)
        throws Exception {
        int index = line.indexOf("$(if.");
        // "$if(." has the same length as "$(if.", so the substring begins right after the prefix.
        // The key ends at the first ')' after the marker.
        String key = line.substring(index + "$if(.".length(),
            line.indexOf(")", index));
        // determine if condition is satisified
        boolean conditionSatisified = getif(key);
        if (conditionSatisified) {
            // An end line is found by its full marker, so "$(end.ab)" does not close block "a".
            while (((line = in.readLine()) != null) &&
                line.indexOf("$(end." + key + ")") == -1) {
                if (line.indexOf("$(if.") > -1) {
                    processMacro(line, in, out);
                } else {
                    out.println(replaceMarkers(line));
                }
            }
        } else {
            // A false block is skipped up to its first matching end, nested blocks included, so an
            // inner block with the same name ends it early.
            while (((line = in.readLine()) != null) &&
                line.indexOf("$(end." + key + ")") == -1) {
            }
        }
    }

    private String replaceMarkers(String line) {
        StringBuffer processedLine = new StringBuffer();

        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i++);
            if (c == '$' && i < line.length()) {
                // A '$' at the end of the line is copied as it is.
                c = line.charAt(i++);
                if (c == '(') {
                    StringBuffer key = new StringBuffer();
                    while (i < line.length() && (c = line.charAt(i++)) != ')')
                        key.append(c);
                    // get throws on a missing key, so the null check below never applies, and
                    // values are not trimmed as they are in process.
                    String value = get(key.toString());
                    if (value != null)
                        processedLine.append(value);
                } else
                    processedLine.append(c);
            } else
                processedLine.append(c);
        }
        return processedLine.toString();
    }

    HashMap<String, String> macros = new HashMap<String, String>();
    HashMap<String, String> ifs = new HashMap<String, String>();
}
