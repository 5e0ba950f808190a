/*
 * Builds a login pane with two radio choices: log in with the held Kerberos credentials, or type a
 * different username with an option to remember it. The constructor lays out both options, puts
 * their toggle commands in one group and starts with the current user selected and the username
 * inputs disabled. Each command toggle enables the inputs only while the different-user choice is
 * selected. The selected option decides what doGetCredentials returns and what the save, delete
 * and cleanup methods do.
 */
package com.tridium.workbench.auth.kerb;

import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameCredential;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.authn.BCredInputPane;

/**
 * Lets the user log in either with the current Kerberos credentials
 * or as a different user by name.
 */
public class BKerbSelectCredPane
    extends BCredInputPane
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BKerbSelectCredPane.class);

    private ToggleCommand newUserCommand;
    private ToggleCommand curUserCommand;
    private BKerberosCredentials kCredentials;
    
    /**
     * A null username credential is replaced by an empty one. Credentials missing from kInfo raise
     * IllegalArgumentException.
     */
    public BKerbSelectCredPane(BUsernameCredential credentials, KerberosInfo kInfo)
    {
        if (credentials == null) credentials = new BUsernameCredential();
        if (kInfo.getCreds() == null) throw new IllegalArgumentException();
        kCredentials = kInfo.getCreds();

        // editor is usable here because field initializers run before the constructor body.
        editor.setText(credentials.getUsername());
        saveCredBox = new BCheckBox("Remember this user", true);

        BGridPane credInputPane = new BGridPane(1);
        credInputPane.setHalign(BHalign.left);
        credInputPane.add(null, editor);
        credInputPane.add(null, saveCredBox);

        BGridPane credPane = new BGridPane(1);
        credPane.setHalign(BHalign.left);
        credPane.add(null, new BBorderPane(credInputPane, 0, 0, 0, 10));

        String username = kCredentials.getUsername();
        curUserCommand = new CredToggleCommand(this, "Log in as current user (" + username + ")"); 
        BRadioButton curUserButton = new BRadioButton(curUserCommand);
        BGridPane curUserPane = new BGridPane(1);
        curUserPane.setHalign(BHalign.left);
        curUserPane.add(null, new BBorderPane(curUserButton, 0, 0, 0, 10));
        
        newUserCommand = new CredToggleCommand(this, "Log in as different user"); 
        BRadioButton newUserButton = new BRadioButton(newUserCommand);
        BGridPane newUserButtonPane = new BGridPane(1);
        newUserButtonPane.setHalign(BHalign.left);
        newUserButtonPane.add(null, newUserButton);
        newUserButtonPane.add(null, credPane);
        BGridPane newUserPane = new BGridPane(1);
        newUserPane.setHalign(BHalign.left);
        newUserPane.add(null, new BBorderPane(newUserButtonPane, 0, 0, 0, 10));
        
        add(null, curUserPane);
        add(null, newUserPane);

        // Both commands join one group, so the two radio buttons act as a single choice.
        ToggleCommandGroup<ToggleCommand> toggleGroup = new ToggleCommandGroup<>();
        toggleGroup.add(newUserCommand);
        toggleGroup.add(curUserCommand);

        // The inputs are disabled to match the current-user choice selected by default.
        curUserCommand.setSelected(true);
        editor.setEnabled(false);
        saveCredBox.setEnabled(false);
     }
    
    class CredToggleCommand extends ToggleCommand
    {
        CredToggleCommand(BWidget owner, String label)
        {
            super(owner, label);
        }

        public CommandArtifact doInvoke()
            throws Exception
        {
            // The inputs follow the different-user command whichever command fired, so both
            // commands can share this one method.
            editor.setEnabled(newUserCommand.isSelected());
            saveCredBox.setEnabled(newUserCommand.isSelected());
            return null;
        }

    }
    
    @Override
    protected BICredentials doGetCredentials() throws Exception
    {
        Object o = null;
        
        // If neither command is selected, o stays null and null is returned.
        if (curUserCommand.isSelected())
        {
            o = kCredentials;
            // Setting this flag keeps doCleanCredentials from destroying the ticket of the
            // Kerberos credentials just returned.
            preserveKerberosTicket = true;
        }
        else if (newUserCommand.isSelected())
        {
            // Only the typed username is carried; this pane collects no password.
            o = new BUsernameCredential(editor.getText());
        }

        return (BICredentials)o;
    }

    @Override
    protected void doCleanCredentials()
    {
        // The ticket is destroyed only when the current-user option was not used to produce
        // credentials.
        if (!preserveKerberosTicket) kCredentials.destroyTicket();
        kCredentials = null;
        editor = null;
    }

    @Override
    public boolean shouldSaveCredentials()
    {
        // With the different-user option selected, exactly one of save or delete is true,
        // following the checkbox. With the current user selected, both are false.
        return newUserCommand.isSelected() && saveCredBox.isSelected();
    }

    @Override
    public boolean shouldDeleteCredentials()
    {
        return newUserCommand.isSelected() && !saveCredBox.isSelected();
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private boolean preserveKerberosTicket = false;
    protected BTextField editor = new BTextField();
    protected BCheckBox saveCredBox;
}
