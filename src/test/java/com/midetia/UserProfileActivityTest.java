package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.midetia.entity.Profile;
import com.midetia.server.WebService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

	private static UserProfileActivity profile(int userId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("userId", userId);
		return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
	}

	@Test
	public void myProfileChangesItsNick() throws Exception {
		Host.loggedInUser("profile_owner");
		AppGlobal app = Host.app();
		UserProfileActivity mine = profile(0);
		Host.waitFor(() -> Host.text(mine.findViewById(R.id.llMain), R.id.txtNick).equals("profile_owner"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btnUpdateNick).getVisibility());
		Host.waitFor(() -> mine.findViewById(R.id.ivUserPhoto).getBackground());

		List<String> onMainThread = Host.requestsOnMainThread();
		mine.findViewById(R.id.btnUpdateNick).performClick();
		Dialog nick = ShadowDialog.getLatestDialog();
		nick.findViewById(R.id.btnUpdate).performClick();
		Host.waitFor(() -> "更细昵称失败：缺少参数字符串".equals(ShadowToast.getTextOfLatestToast()));
		mine.findViewById(R.id.btnUpdateNick).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.txtNewNick)).setText("renamed_owner");
		again.findViewById(R.id.btnUpdate).performClick();
		Host.waitFor(() -> "更新昵称成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", onMainThread.toString());
		assertEquals("renamed_owner", Host.text(mine.findViewById(R.id.llMain), R.id.txtNick));
		Profile me = (Profile) WebService.login(app.getHttpClient(), app.getMySetting().getUserAuthString()).getError();
		assertEquals("renamed_owner", ((Profile) WebService.getUserProfile(app.getHttpClient(), me.getId(), "").getError()).getName());

		mine.findViewById(R.id.btnMovieClip).performClick();
		Host.next(mine, MidetiaHomeActivity.class);
		mine.findViewById(R.id.btnTopList).performClick();
		assertEquals(0, Host.next(mine, MyShowListActivity.class).getIntExtra("userIdFlag", -1));
		mine.findViewById(R.id.btnMyShow).performClick();
		assertEquals(2, Host.next(mine, MyShowListActivity.class).getIntExtra("userIdFlag", -1));
	}

	@Test
	public void anotherUsersProfileAndAnUnknownOne() throws Exception {
		Host.loggedInUser("someone_else");
		AppGlobal app = Host.app();
		int otherId = ((Profile) WebService.login(app.getHttpClient(), app.getMySetting().getUserAuthString()).getError()).getId();
		Host.loggedInUser("visitor");
		UserProfileActivity other = profile(otherId);
		Host.waitFor(() -> Host.text(other.findViewById(R.id.llMain), R.id.txtNick).equals("someone_else"));
		assertEquals(View.INVISIBLE, other.findViewById(R.id.btnUpdateNick).getVisibility());

		UserProfileActivity unknown = profile(99999);
		Host.waitFor(() -> unknown.isFinishing());
		assertEquals(4, shadowOf(unknown).getResultCode());
		assertEquals("该用户不存在", ShadowToast.getTextOfLatestToast());
	}
}
