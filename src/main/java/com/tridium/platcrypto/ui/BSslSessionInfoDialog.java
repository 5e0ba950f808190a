/*
 * Session info dialog for SSL connections that lays out one icon-and-message row per session fact,
 * each followed by a separator. The identity row adds a hyperlink-style button whose command opens
 * the session certificate in a certificate viewer. buildBody stores the session info as
 * BSslSessionInfo, and the command reads the certificate from it.
 */
package com.tridium.platcrypto.ui;

import com.tridium.platcrypto.util.BSslSessionInfo;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.workbench.util.BSessionInfoDialog;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * Session info dialog for SSL sessions, with a link to the session's certificate.
 *
 */
public class BSslSessionInfoDialog
  extends BSessionInfoDialog
{

  ////////////////////////////////////////////////////////////////
  // BComponent
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSslSessionInfoDialog.class);

  ////////////////////////////////////////////////////////////////
  // BDialog overrides
  ////////////////////////////////////////////////////////////////

  @Override
  protected BWidget buildBody()
  {
    // Casting through Object compiles whatever the declared type of info is. At runtime info must
    // be a BSslSessionInfo, or this throws ClassCastException.
    sslInfo = (BSslSessionInfo) (Object) info;

    BGridPane grid = new BGridPane(1);
    grid.setStretchColumn(0);
    grid.setHalign(BHalign.fill);
    grid.setColumnAlign(BHalign.fill);

    String userName=info.getUsername();
    // The user row appears only when the session has a username.
    if (userName != null)
    {
      grid.add(null, buildRow(BImage.make(userIcon), wordWrappedLabel(info.getConnectedAsMessage(userName), BHalign.left, 250)));
      grid.add(null, new BSeparator());
    }
    grid.add(null, buildRow(BImage.make(info.getHostnameIcon()), wordWrappedLabel(info.getHostnameMessage(), BHalign.left, 250)));
    grid.add(null, new BSeparator());
    // The identity row holds the verification message plus the certificate link instead of a plain
    // label.
    grid.add(null, buildRow(BImage.make(info.getIdentityVerifiedIcon()), createCertLinkRow()));
    grid.add(null, new BSeparator());
    grid.add(null, buildRow(BImage.make(info.getSessionEncryptedIcon()), wordWrappedLabel(info.getSessionEncryptedMessage(), BHalign.left, 300)));
    grid.add(null, new BSeparator());
    // The FIPS row is added only for FIPS sessions.
    if (info.isFips()) {
      grid.add(null, buildRow(BImage.make(info.getFipsIcon()), wordWrappedLabel(info.getFipsMessage(), BHalign.left, 250)));
      grid.add(null, new BSeparator());
    }
    grid.add(null, buildRow(BImage.make(info.getLastConnectedIcon()), wordWrappedLabel(info.getLastConnectedMessage(), BHalign.left, 300)));
    grid.add(null, new BSeparator());

    return grid;
  }

  private BWidget createCertLinkRow()
  {
    BEdgePane edge = new BEdgePane();
    edge.setCenter(wordWrappedLabel(info.getIdentityVerifiedMessage(), BHalign.left, 300));

    // The hyperlink style makes the command button look like a link under the identity message.
    BButton link = new BButton(new CertificateCommand());
    link.setButtonStyle(BButtonStyle.hyperlink);
    link.setHalign(BHalign.left);

    edge.setBottom(link);
    return edge;
  }

  // Show the certificate of the current session
  class CertificateCommand extends Command
  {
    public CertificateCommand()
    {
      // The label comes from the workbench lexicon, with English text as the default.
      super(BSslSessionInfoDialog.this, lex.get("sessionInfoDialog.certificateInfo.label", "Certificate Information"));
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // sslInfo is set in buildBody, so the command relies on the body having been built first.
        // Any failure is reported through CommandUtil, and the command returns a null artifact.
        BCertViewDialog.show(BSslSessionInfoDialog.this, sslInfo.getCertificate());
      }
      catch (Exception ex)
      {
        CommandUtil.error(this, ex);
      }
      return null;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  BSslSessionInfo sslInfo;
  private static Lexicon lex = Lexicon.make("workbench");

}
