package com.tridium.install;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.cert.ValidationException;
import com.tridium.nre.security.ModuleVerificationMode;

import java.security.CodeSigner;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The various conditions under which a signature verification of a
 * module may fail.
 *
 */
public enum ModuleSignatureStatusEnum
{
    /**
     * Signature verification passed.
     */
    OK,
    
    /**
     * The module was not timestamped.
     */
    NOT_TIMESTAMPED,
    
    /**
     * Signature status unknown, most likely due to missing codeSigners.
     */
    UNKNOWN,

    /**
     * The module was signed with a self-signed signer certificate.
     */
    SIGNER_SELF_SIGNED,

    /**
     * The module was signed with a self-signed timestamper certificate.
     */
    TIMESTAMP_SELF_SIGNED,

    /**
     * The module's signer certificate failed complete certificate chain
     * verification (i.e., ca.cert -> signer.cert).
     */
    CERT_PATH_VALIDATION_FAILURE,

    /**
     * The module's signer certificate failed certificate chain verification
     * while lax validation was enabled.
     */
    CERT_PATH_VALIDATION_WARNING,

    /**
     * The unsigned module was encountered.
     */
    UNSIGNED,

    /**
     * Signature Verification Failed
     */
    INVALID_SIGNATURE;

    /**
     * Checks whether this signature status is acceptable for the given mode.
     */
    public boolean isAcceptable(ModuleVerificationMode mode)
    {
        // The cases fall through on purpose, so each stricter mode also rejects everything a
        // looser mode rejects. High rejects self-signed plus all medium and low rejections.
        switch (mode)
        {
            case high:
                // A self-signed signer or timestamper certificate is rejected only in high mode.
                if (this == ModuleSignatureStatusEnum.SIGNER_SELF_SIGNED ||
                    this == ModuleSignatureStatusEnum.TIMESTAMP_SELF_SIGNED)
                {
                    return false;
                }
                // fall through to medium
            case medium:
                // Unsigned, failed chain validation and unknown status are rejected in medium and
                // high.
                if (this == ModuleSignatureStatusEnum.UNSIGNED ||
                    this == ModuleSignatureStatusEnum.CERT_PATH_VALIDATION_FAILURE ||
                    this == ModuleSignatureStatusEnum.UNKNOWN)
                {
                    return false;
                }
                // fall through to low
            case low:
                // An invalid signature is rejected in every listed mode. NOT_TIMESTAMPED,
                // CERT_PATH_VALIDATION_WARNING and OK pass all of them.
                if (this == ModuleSignatureStatusEnum.INVALID_SIGNATURE)
                {
                    return false;
                }
                // fall through to acceptable
            default:
                // Reached by any status that survived the checks above, and by any mode not
                // listed, which accepts every status.
                return true;
        }
    }

    /**
     * Returns the list of signature status flags of the best of the code signers.
     *
     * @param codeSigners the Signers of the module to verify
     * @param signatureFailureCause the probable cause of the signature verification
     *                              failure, an empty string means success
     * @param validator a reusable cert chain validator instance
     * @return the list of signature discrepencies encountered
     */
    public static List<ModuleSignatureStatusEnum> getSignatureStatus(List<CodeSigner> codeSigners,
                                                                     String signatureFailureCause,
                                                                     CertificateChainValidator validator)
    {
        // A null signer list yields UNKNOWN, which medium and high reject.
        if (codeSigners == null)
        {
            List<ModuleSignatureStatusEnum> status = new ArrayList<>();
            status.add(UNKNOWN);
            return status;
        }
        // With no signers, a non-empty failure cause means a bad signature and an empty one means
        // the module is unsigned. signatureFailureCause must not be null here.
        if (codeSigners.isEmpty())
        {
            List<ModuleSignatureStatusEnum> status = new ArrayList<>();
            if (!signatureFailureCause.isEmpty())
            {
                status.add(INVALID_SIGNATURE);
            }
            else
            {
                status.add(UNSIGNED);
            }
            return status;
        }
        else
        {
            // compute the status flags of each signer
            List<List<ModuleSignatureStatusEnum>> statuses = new ArrayList<>();
            // Each signer is judged on its own, so the best single signer decides the result.
            for (CodeSigner signer : codeSigners)
            {
                statuses.add(getSignatureStatus(signer, validator));
            }

            // return the best of the bunch (ie minimize errors)
            List<ModuleSignatureStatusEnum> best = null;
            // Each flag costs according to the loosest mode that rejects it: 8 for low, 4 for
            // medium, 2 for high, 1 for a non-OK flag every mode accepts, and 0 for OK. For
            // example, [NOT_TIMESTAMPED, SIGNER_SELF_SIGNED] scores 1+2=3 and beats
            // [CERT_PATH_VALIDATION_FAILURE] at 4.
            int bestScore = 0;
            for (List<ModuleSignatureStatusEnum> current : statuses)
            {
                int currentScore = 0;
                for (ModuleSignatureStatusEnum status : current)
                {
                    if (!status.isAcceptable(ModuleVerificationMode.low))
                    {
                        currentScore += 8;
                    }
                    else if (!status.isAcceptable(ModuleVerificationMode.medium))
                    {
                        currentScore += 4;
                    }
                    else if (!status.isAcceptable(ModuleVerificationMode.high))
                    {
                        currentScore += 2;
                    }
                    else if (status != OK)
                    {
                        currentScore += 1;
                    }
                }

                // The strict comparison keeps the earliest signer on a tie. The first list is
                // always taken, so the result is never null when signers exist.
                if (best == null || bestScore > currentScore)
                {
                    best = current;
                    bestScore = currentScore;
                }
            }
            return best;
        }
    }

    /**
     * Returns a list of the signature status flags for this signer certificate.
     *
     * @param signer the Signer of the module to verify
     * @return the list of signature discrepencies encountered
     */
    public static List<ModuleSignatureStatusEnum> getSignatureStatus(CodeSigner signer,
                                                                     CertificateChainValidator validator)
    {
        // determine status flags for this signer
        List<ModuleSignatureStatusEnum> status = new ArrayList<>();
        try
        {
            CertPath path = signer.getSignerCertPath();
            List<? extends Certificate> certificates = path.getCertificates();

            // The signer's own certificate is first in the path. Only a one-certificate path whose
            // subject equals its issuer counts as self-signed.
            X509Certificate cert = (X509Certificate)certificates.get(0);
            if (certificates.size() == 1 && cert.getSubjectDN().equals(cert.getIssuerDN()))
            {
                status.add(SIGNER_SELF_SIGNED);
            }

            // A missing timestamp adds NOT_TIMESTAMPED, which every mode accepts but which still
            // costs one point when signers are compared.
            Timestamp ts = signer.getTimestamp();
            if (ts != null)
            {
                path = ts.getSignerCertPath();
                certificates = path.getCertificates();

                cert = (X509Certificate)certificates.get(0);
                if (certificates.size() == 1 && cert.getSubjectDN().equals(cert.getIssuerDN()))
                {
                    status.add(TIMESTAMP_SELF_SIGNED);
                }
            }
            else
            {
                status.add(NOT_TIMESTAMPED);
            }

            // Chain validation runs after the flags are gathered, so a ValidationException keeps
            // those flags. OK is added only when no flag was raised and validation passed.
            validator.validateCertChain(signer);

            // no status flags means OK
            if (status.isEmpty()) status.add(OK);
        }
        catch (ValidationException e)
        {
            // Lax validation turns the failure into a warning that every mode accepts. Otherwise
            // it becomes a failure that medium and high reject.
            if (validator.getLaxValidation())
            {
                status.add(CERT_PATH_VALIDATION_WARNING);
            }
            else
            {
                status.add(CERT_PATH_VALIDATION_FAILURE);
            }
        }

        return status;
    }
}
