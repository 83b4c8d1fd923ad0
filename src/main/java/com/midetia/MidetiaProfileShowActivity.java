/*
 * Activity with an empty initParams, adding no setup of its own.
 */
package com.midetia;

public class MidetiaProfileShowActivity extends MidetiaBaseActivity {

    @Override
    protected void initParams() {

    }

}
