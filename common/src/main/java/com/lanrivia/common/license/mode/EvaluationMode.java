package com.lanrivia.common.license.mode;

import com.lanrivia.common.core.IActivationKey;

/**
 * An evaluation key enables the product fully until it expires.
 */
public class EvaluationMode extends LicenseResult
{
    public EvaluationMode(IActivationKey key)
    {
        // An evaluation has no serial number, only a key.
        super(null, key);
    }

    public String getModeName()
    {
        return "Evaluation";
    }

    protected int getLevel()
    {
        // Ranks above free (1) and below subscription (3).
        return 2;
    }

    public boolean isFullyEnabled()
    {
        // Once the key expires, the mode is not partially enabled either, because the inherited
        // partial check only repeats this one.
        return !isKeyExpired();
    }

    public boolean isEvaluation()
    {
        return true;
    }
}
