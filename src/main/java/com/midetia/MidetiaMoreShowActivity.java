/*
 * List activity with an empty initParams, adding no setup of its own.
 */
package com.midetia;

public class MidetiaMoreShowActivity extends MidetiaBaseListActivity {

    @Override
    protected void initParams() {

    }

}
