/*
 * Abstract key whose text is split at its first dash into a product id before it and a trailing
 * part after it. Each part is computed once, on its first call, and cached in a field. The product
 * is looked up through Products from this key. With no dash, both the id and the trailing part are
 * empty strings.
 */
package com.lanrivia.common.activation3;

import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.Products;
import com.lanrivia.common.codec.Base32Util;

public abstract class ProductKey extends TextKey implements IProductKey
{
    private String productId;
    private IProduct product;
    private String trailing;

    protected ProductKey(String text)
    {
        super(text);
    }

    public String getProductId()
    {
        if (productId == null){
            String text = getText();
            int dash = text.indexOf('-');
            if (dash != -1)
                productId = text.substring(0, dash);
            else
                productId = "";
        }

        return productId;
    }

    public IProduct getProduct()
    {
        // A null result from Products is not cached, so the lookup runs again on every call until
        // one returns a product.
        if (product == null)
            product = Products.getProductFor(this);

        return product;
    }

    public String getTrailing()
    {
        if (trailing == null){
            String text = getText();
            int dash = text.indexOf('-');

            if (dash != -1)
                trailing = Base32Util.stripInvalid(text.substring(dash + 1));
            else
                trailing = "";
        }

        return trailing;
    }
}
