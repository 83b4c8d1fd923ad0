package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherLogsInToHome() throws Exception {
		AppGlobal app = Host.app();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

		String email = Host.loggedInUser("reader1");
		app.getMySetting().setUserAuthString("");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtEmail)).setText(email);
		((EditText) login.findViewById(R.id.txtPassword)).setText(Host.PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity());
		Host.opened(login, MidetiaHomeActivity.class);
		assertTrue(app.getMySetting().getUserAuthString().length() > 0);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		String email = Host.loggedInUser("reader2");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtEmail)).setText(email);
		((EditText) login.findViewById(R.id.txtPassword)).setText("wrong-one");
		login.findViewById(R.id.btnLogin).performClick();
		AlertDialog alert = Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog
				? null : ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("认证失败(#2)", shadowOf(alert).getMessage().toString());
	}
}
