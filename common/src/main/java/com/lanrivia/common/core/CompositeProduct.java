/*
 * IProduct that stands for several parent products and answers by delegating to them. Identity and
 * text queries go to one active parent, picked by findActiveProduct. Flag queries combine the
 * parents: enabled, installed, purchased, OEM and key validity hold if any parent holds them,
 * while evaluation, non-commercial and IDE compatibility need every parent. Single key lookups
 * return the first non-null key in parent order, and the list methods join every parent's keys.
 * Email addresses come from the IProduct constants.
 */
package com.lanrivia.common.core;

import com.lanrivia.common.license2.BaseProduct;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.core.runtime.PluginVersionIdentifier;

public class CompositeProduct implements IProduct
{
    /**
     * Stored as passed and never empty; order matters, because earlier parents win in
     * findActiveProduct and in every first-match loop.
     */
    private IProduct [] parents;

    public CompositeProduct(IProduct [] parents)
    {
        // An empty array is rejected because findActiveProduct falls back to parents[0]; a null
        // array fails here with NullPointerException.
        if (parents.length == 0)
            throw new IllegalArgumentException("Composite products must have at least one parent");

        this.parents = parents;
    }

    public String getName()
    {
        return findActiveProduct().getName();
    }

    public String getDescription()
    {
        return findActiveProduct().getDescription();
    }

    public String getPluginId()
    {
        return findActiveProduct().getPluginId();
    }

    public PluginVersionIdentifier getVersion()
    {
        return findActiveProduct().getVersion();
    }

    public String getBuild()
    {
        return findActiveProduct().getBuild();
    }

    public String getSupportEmailAddress()
    {
        return SUPPORT_EMAIL;
    }

    public String getInfoEmailAddress()
    {
        return INFO_EMAIL;
    }

    public String getSalesEmailAddress()
    {
        return SALES_EMAIL;
    }

    public String getBuyItNowURL()
    {
        return null;
    }

    public IProduct getMostEncompassingFullyEnabledPurchasableProduct()
    {
        // Returns the answer of the first fully enabled parent, not that parent itself; when no
        // parent is fully enabled, the composite returns itself.
        for(int index = 0; index < this.parents.length; index++)
            if (parents[index].isFullyEnabled())
                return parents[index].getMostEncompassingFullyEnabledPurchasableProduct();

        return this;
    }

    public IProduct getMostEncompassingBestEnabledPurchasableProduct()
    {
        // BaseProduct chooses among the parents; a null choice falls back to this composite.
        IProduct product = BaseProduct.getBestEnabledProduct(parents);
        return (product != null) ? product : this;
    }

    public void printLicenseDescription(PrintWriter pw)
    {
        // Goes through the active parent's most encompassing fully enabled product, which may
        // differ from the active parent.
        findActiveProduct().getMostEncompassingFullyEnabledPurchasableProduct().printLicenseDescription(pw);
    }

    public boolean isInstalled()
    {
        for(int index = 0; index < this.parents.length; index++)
            if (parents[index].isInstalled())
                return true;

        return false;
    }

    public boolean isFullyEnabled()
    {
        for(int index = 0; index < parents.length; index++)
            if (parents[index].isFullyEnabled())
                return true;

        return false;
    }

    public boolean isEvaluation()
    {
        // A single non-evaluation parent makes the whole composite non-evaluation.
        for(int index = 0; index < parents.length; index++)
            if (!parents[index].isEvaluation())
                return false;

        return true;
    }

    public boolean isPurchased()
    {
        for(int index = 0; index < parents.length; index++)
            if (parents[index].isPurchased())
                return true;

        return false;
    }

    public boolean isNonCommercial()
    {
        for(int index = 0; index < parents.length; index++)
            if (!parents[index].isNonCommercial())
                return false;

        return true;
    }

    public boolean isOEM()
    {
        for(int index = 0; index < parents.length; index++)
            if (parents[index].isOEM())
                return true;

        return false;
    }

    public boolean isAtLeastPartiallyEnabled()
    {
        for(int index = 0; index < parents.length; index++)
            if (parents[index].isAtLeastPartiallyEnabled())
                return true;

        return false;
    }

    public String getModeName()
    {
        return findActiveProduct().getModeName();
    }

    public boolean isValid(ISerialNumber sn)
    {
        // Parents are tried in order and the loop stops at the first one that accepts the serial
        // number.
        for(int index = 0; index < this.parents.length; index++)
            if (parents[index].isValid(sn))
                return true;

        return false;
    }

    public boolean isValid(IActivationKey key)
    {
        for(int index = 0; index < this.parents.length; index++)
            if (parents[index].isValid(key))
                return true;

        return false;
    }

    /**
     * A composite makes no temporary key, and removeOldKeys below always reports false.
     */
    public IActivationKey newTempActivationKey()
    {
        return null;
    }

    public boolean removeOldKeys()
    {
        return false;
    }

    public ISerialNumber getSerialNumber()
    {
        for(int index = 0; index < parents.length; index++){
            ISerialNumber sn = parents[index].getSerialNumber();
            if (sn != null)
                return sn;
        }

        return null;
    }

    /**
     * Keys are joined in parent order and duplicates across parents are kept; each parent must
     * return a non-null array.
     */
    public ISerialNumber [] getAllSerialNumbers()
    {
        ArrayList list = new ArrayList();

        for(int index = 0; index < parents.length; index++){
            ISerialNumber [] allSNs = parents[index].getAllSerialNumbers();
            for(int iSerial = 0; iSerial < allSNs.length; iSerial++)
                list.add(allSNs[iSerial]);
        }

        return (ISerialNumber []) list.toArray(new ISerialNumber[list.size()]);
    }

    public IActivationKey getActivationKey()
    {
        for(int index = 0; index < parents.length; index++){
            IActivationKey key = parents[index].getActivationKey();
            if (key != null)
                return key;
        }

        return null;
    }

    public IActivationKey[] getAllActivationKeys()
    {
        ArrayList list = new ArrayList();

        for(int index = 0; index < parents.length; index++){
            IActivationKey [] allKeys = parents[index].getAllActivationKeys();
            for(int iKey = 0; iKey < allKeys.length; iKey++)
                list.add(allKeys[iKey]);
        }

        return (IActivationKey []) list.toArray(new IActivationKey[list.size()]);
    }

    public String getProId()
    {
        return findActiveProduct().getProId();
    }

    public String getEvalId()
    {
        return findActiveProduct().getEvalId();
    }

    public String getFreeId()
    {
        return findActiveProduct().getFreeId();
    }

    public boolean isCompatibleWithIDE()
    {
        for(int index = 0; index < this.parents.length; index++)
            if (!parents[index].isCompatibleWithIDE())
                return false;

        return true;
    }

    public String getExpectedEclipseText()
    {
        return findActiveProduct().getExpectedEclipseText();
    }

    /**
     * A warning is printed for each incompatible parent, in parent order, so several warnings can
     * appear.
     */
    public void printIDECompatibilityWarningMessage(PrintWriter pw)
    {
        for(int index = 0; index < this.parents.length; index++)
            if (!parents[index].isCompatibleWithIDE())
                parents[index].printIDECompatibilityWarningMessage(pw);
    }

    /**
     * Recomputed on every call from the parents' current state; with parents [A installed, B fully
     * enabled] it returns B, and with neither enabled nor installed it returns A.
     */
    private IProduct findActiveProduct()
    {
        // Prefer the first fully enabled parent, then the first installed one.

        for(int index = 0; index < this.parents.length; index++)
            if (parents[index].isFullyEnabled())
                return parents[index];

        for(int index = 0; index < this.parents.length; index++)
            if (parents[index].isInstalled())
                return parents[index];

        return this.parents[0];
    }
}
