/*
 * Drives LoginActivity under Robolectric against the stub reached through AppGlobal's HTTP client.
 * Host creates the users, waits for the login thread, and reads the alerts and the started
 * screens.
 */
package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Builds a fresh screen through setup, so onCreate has wired the listeners, then types into
	 * both fields.
	 */
	private static LoginActivity typed(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txtEmail)).setText(email);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		return login;
	}

	@Test
	public void launcherLogsInToHome() throws Exception {
		AppGlobal app = Host.app();
		// Resolves the manifest's launcher entry to check that the app starts on this screen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

		String email = Host.loggedInUser("reader1");
		// Overwrites the auth that loggedInUser saved, so the last assertion passes only if the
		// login itself stored it again.
		app.getMySetting().setUserAuthString("");
		LoginActivity login = typed(email, Host.PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// The login answer arrives from a worker thread, so the test spins the main looper until a
		// screen start is pending.
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity());
		Host.opened(login, MidetiaHomeActivity.class);
		assertEquals(it.sauronsoftware.base64.Base64.encode(email + ":" + Host.PASSWORD), app.getMySetting().getUserAuthString());
	}

	@Test
	public void refusesEmptyFieldsAndWrongPasswordAndShowsPassword() throws Exception {
		String email = Host.loggedInUser("reader2");
		LoginActivity empty = typed(email, "");
		assertEquals("用户名或者密码不能为空", Host.alertAfter(() -> empty.findViewById(R.id.btnLogin).performClick()));

		LoginActivity login = typed(email, "wrong-one");
		// The alert text is the error from WebService.login, and no screen is started afterward.
		assertEquals("认证失败(#2)", Host.alertAfter(() -> login.findViewById(R.id.btnLogin).performClick()));
		assertNull(shadowOf(login).peekNextStartedActivity());

		// The click checks the box, which switches the password to plain text.
		login.findViewById(R.id.chkShowPassword).performClick();
		assertTrue(((EditText) login.findViewById(R.id.txtPassword)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
		login.findViewById(R.id.btnRegister).performClick();
		Host.opened(login, RegisterActivity.class);
	}

	@Test
	public void exitBringsTheLauncherBackAndItCloses() {
		Host.app();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// SysUtil.exit must start the launcher again with the exit flag and
		// FLAG_ACTIVITY_CLEAR_TOP, and the two asserts check both.
		new SysUtil(login).exit();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(SysUtil.EXIT_APPLICATION, intent.getIntExtra("flag", 0));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// A screen started with that intent is already finishing right after setup, because
		// initParams reads the flag.
		assertTrue(Robolectric.buildActivity(LoginActivity.class, intent).setup().get().isFinishing());
	}
}
