/*
 * Image button that opens a store page for a product package named by the layout's product
 * attribute or set later through setProduct. The constructor supplies a default store icon and
 * content description only where the layout gave none.
 */
package com.galtelio;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.galtelio.hatgame.R;

public class UpgradeButton extends ImageButton {
    private static String productPage = "market://details?id=";

    public UpgradeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UpgradeButton, 0, 0);

        try {
            // The finally block recycles the TypedArray even when reading fails.
            packageName = attributes.getString(R.styleable.UpgradeButton_product);
        } finally {
            attributes.recycle();
        }
        
        if (getDrawable() == null)
            setImageResource(R.drawable.play_store);
        if (getContentDescription() == null)
            setContentDescription(getResources().getText(R.string.play_store));
    }

    private String packageName;

    public String getProduct() {
        return packageName;
    }

    public void setProduct(String product) {
        this.packageName = product;
    }
    
    @Override
    public boolean performClick() {
        // super runs first so click listeners and accessibility events still fire. The view intent
        // is built from the package name at click time, so a setProduct call takes effect on the
        // next click.
        super.performClick();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(productPage+packageName));
        getContext().startActivity(i);
        return true;
    }
}
