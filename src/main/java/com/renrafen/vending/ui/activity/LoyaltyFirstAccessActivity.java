package com.renrafen.vending.ui.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.model.dto.LoyaltyCatalogResponse;
import com.renrafen.vending.ui.fragment.LoyaltyFirstAccessFragment;

/**
 * The loyalty programme's first access: shows LoyaltyFirstAccessFragment with the catalogue that
 * the main page fetched (extra "loyalCatalogResponse"). Once the user moves on to a catalogue item
 * or to the programme itself, the result of that screen is handed back to the main page.
 */
public class LoyaltyFirstAccessActivity extends LoyaltyPageActivity {

    public LoyaltyCatalogResponse getLoyaltyCatalogResponse() {
        return (LoyaltyCatalogResponse) getIntent().getSerializableExtra("loyalCatalogResponse");
    }

    @Override
    protected Fragment createFragment(int position) {
        return LoyaltyFirstAccessFragment.newInstance(null, null);
    }

    @Override
    protected String getFragmentTag(int position) {
        return LoyaltyFirstAccessFragment.TAG;
    }

    /**
     * A catalogue item (FROM_LOYALTY) that ends with 1 or 3, or the loyalty screen (3) whatever
     * its result, closes this screen with the same result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == LoyaltyFirstAccessFragment.FROM_LOYALTY && (resultCode == 1 || resultCode == 3))
                || requestCode == 3) {
            setResult(resultCode);
            finish();
        }
    }
}
