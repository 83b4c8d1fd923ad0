/*
 * Tests sign-up. A fresh account goes on to choose a nickname and lands on the home screen. The
 * form's agreement switch, links, password toggle and refusals are checked in a second test.
 * typed() builds a new register screen with email and password filled in, so each refusal case
 * starts from an untouched screen.
 */
package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.midetia.entity.Profile;
import com.midetia.server.WebService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private static RegisterActivity typed(String email, String password) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.txtEmail)).setText(email);
		((EditText) register.findViewById(R.id.txtPassword)).setText(password);
		return register;
	}

	@Test
	public void registerThenChooseANicknameReachesHome() throws Exception {
		AppGlobal app = Host.app();
		// nanoTime makes the email differ on each run, so the server has not seen it.
		RegisterActivity register = typed("new" + System.nanoTime() + "@mail.example", Host.PASSWORD);
		register.findViewById(R.id.btnRegister).performClick();
		Host.waitFor(() -> shadowOf(register).peekNextStartedActivity());
		UpdateNickActivity nick = Host.opened(register, UpdateNickActivity.class);

		EditText txtNick = (EditText) nick.findViewById(R.id.txtNick);
		txtNick.setText("abc");
		// A three-letter nickname is refused, and the eleven-character one set next is accepted.
		assertEquals("昵称需要多于6位字符", Host.alertAfter(() -> nick.findViewById(R.id.btnUpdateNick).performClick()));
		txtNick.setText("speaker_one");
		List<String> onMainThread = Host.requestsOnMainThread();
		nick.findViewById(R.id.btnUpdateNick).performClick();
		Host.waitFor(() -> shadowOf(nick).peekNextStartedActivity());
		Host.opened(nick, MidetiaHomeActivity.class);
		assertEquals("[]", onMainThread.toString());
		// After sign-up the user-action hint is on. Logging in with the stored auth string returns
		// the new nickname.
		assertTrue(app.getMySetting().showUserActionInfo());
		Profile me = (Profile) WebService.login(app.getHttpClient(), app.getMySetting().getUserAuthString()).getError();
		assertEquals("speaker_one", me.getName());
	}

	@Test
	public void agreementAndRefusals() throws Exception {
		// loggedInUser returns a string that serves below as an already registered email.
		String taken = Host.loggedInUser("reader3");
		RegisterActivity register = typed("", Host.PASSWORD);
		// Unchecking the agreement makes the register button unclickable and shows the agreement
		// message. Checking it again restores the button.
		register.findViewById(R.id.chkAgreement).performClick();
		assertFalse(register.findViewById(R.id.btnRegister).isClickable());
		assertEquals("请阅读《魔方英语服务使用协议》", ((TextView) register.findViewById(R.id.registerMsg)).getText().toString());
		register.findViewById(R.id.chkAgreement).performClick();
		assertTrue(register.findViewById(R.id.btnRegister).isClickable());

		register.findViewById(R.id.agreementPortal).performClick();
		Intent view = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.portal.example/index.php?act=about&mdl=agreement", view.getDataString());

		// Showing the password switches the field to a transformation that leaves the text
		// visible.
		register.findViewById(R.id.chkShowPassword).performClick();
		assertTrue(((EditText) register.findViewById(R.id.txtPassword)).getTransformationMethod() instanceof HideReturnsTransformationMethod);

		// The email is empty here. Next, five characters is one short of the six-character
		// minimum, then the address has no valid form, then it is already taken.
		assertEquals("用户名或者密码不能为空", Host.alertAfter(() -> register.findViewById(R.id.btnRegister).performClick()));
		RegisterActivity shortPassword = typed("short@mail.example", "12345");
		assertEquals("密码不能小于6位", Host.alertAfter(() -> shortPassword.findViewById(R.id.btnRegister).performClick()));
		RegisterActivity badEmail = typed("not-an-email", Host.PASSWORD);
		assertEquals("非法的Email地址", Host.alertAfter(() -> badEmail.findViewById(R.id.btnRegister).performClick()));
		RegisterActivity again = typed(taken, Host.PASSWORD);
		assertEquals("邮箱地址已经被占用", Host.alertAfter(() -> again.findViewById(R.id.btnRegister).performClick()));
	}
}
