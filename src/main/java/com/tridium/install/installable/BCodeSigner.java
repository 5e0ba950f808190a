/*
 * Wraps a java.security.CodeSigner, which may be null, as a Baja simple value. Encoding
 * Java-serializes the signer, Base64-encodes the bytes and writes them as one UTF string. Decoding
 * reverses those steps through an object stream that accepts only the class names listed in
 * SIGNER_CLASSES and rejects every proxy class.
 */
package com.tridium.install.installable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This class wraps the java.security class with the same name.
 * It uses Java serialization as its encoding/decoding implementation
 */
@NiagaraType
public final class BCodeSigner extends BSimple {

    /**
     * Wraps a null signer; decoding its encoded form yields another null-signer instance, which
     * equals this one because Objects.equals treats two nulls as equal.
     */
    public static final BCodeSigner DEFAULT = new BCodeSigner(null);

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCodeSigner.class);

  //endregion Type

    public BCodeSigner(CodeSigner signer) {
        this.signer = signer;
    }

    public CodeSigner getCodeSigner() {
        return signer;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof BCodeSigner
            && Objects.equals(((BCodeSigner)obj).getCodeSigner(), signer);
    }

    @Override
    public void encode(DataOutput encoder) throws IOException {
        // DataOutput.writeUTF throws UTFDataFormatException if the encoded string exceeds 65535
        // bytes, so a signer with a large certificate chain cannot be encoded this way.
        encoder.writeUTF(encodeToString());
    }

    @Override
    public BObject decode(DataInput decoder) throws IOException {
        String s = decoder.readUTF();
        // Ignores this instance's state and returns a new instance built from the stream.
        return decodeFromString(s);
    }

    public String encodeToString() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(signer);
        // Closing the object stream flushes its buffered bytes into bout before toByteArray reads
        // them.
        out.close();
        bout.close();
        return Base64.getEncoder().encodeToString(bout.toByteArray());
    }

    public BObject decodeFromString(String encodedString) throws IOException {
        // Invalid Base64 throws IllegalArgumentException here, not IOException.
        byte[] data = Base64.getDecoder().decode(encodedString);

        try (ByteArrayInputStream bin = new ByteArrayInputStream(data)) {
            try (ObjectInputStream in = openSignerStream(bin)) {
                CodeSigner decoded = (CodeSigner)in.readObject();
                return new BCodeSigner(decoded);
            }
        } catch(ClassNotFoundException e) {
            // ClassNotFoundException is wrapped so callers of decode see only IOException.
            throw new IOException(e);
        }
    }

    private static ObjectInputStream openSignerStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Called for each class descriptor in the stream, so a name outside the allowed
                // set stops reading before that class is resolved.
                if (!SIGNER_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unexpected class in code signer data");
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                throw new InvalidClassException("unexpected proxy class in code signer data");
            }
        };
    }

    /**
     * "[B" is the JVM name for byte[]; the other names cover the signer, its timestamp, its
     * certificate path and that path's serialized form.
     */
    private static final Set<String> SIGNER_CLASSES = new HashSet<>(Arrays.asList(
        "java.security.CodeSigner",
        "java.security.Timestamp",
        "java.security.cert.CertPath",
        "java.security.cert.CertPath$CertPathRep",
        "java.util.Date",
        "[B"));

    private CodeSigner signer = null;
}
