/*
 * Walks the registration screens from the login screen. The phone screen asks the server for an
 * SMS code, the validate screen takes that code as read back with ServerCalls.smsCode, and the
 * password screen submits the new password. Registering and resetting share toPasswordScreen and
 * submit; they differ only in the first screen and the final toast, and both end with a login on
 * the old login screen. The last test checks each screen's own checks and the server's refusal of
 * a wrong code.
 */
package com.ralsarex.educloud.ah.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralsarex.educloud.ah.activity.register.InputPasswordActivity;
import com.ralsarex.educloud.ah.activity.register.Register_SendCodeActivity;
import com.ralsarex.educloud.ah.activity.register.Reset_SendCodeActivity;
import com.ralsarex.educloud.ah.activity.register.Validate_SmsActivity;
import com.ralsarex.educloud.ah.parent.R;
import com.ralsarex.educloud.ah.testsupport.ChatServiceDouble;
import com.ralsarex.educloud.ah.testsupport.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering and resetting a forgotten password, from the login screen, with the code the server sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() {
		// A fresh chat double before each test, since every test ends up on the login screen.
		ChatServiceDouble.install();
	}

	/** From the first screen (opened by the login screen's link) to the password screen: phone, code. */
	private static Activity toPasswordScreen(Activity first, String phone) throws Exception {
		((EditText) first.findViewById(R.id.input_phone_num)).setText(phone);
		// Asks the server for a code; openNext then waits up to 5 seconds for the validate screen.
		first.findViewById(R.id.get_code).performClick();
		Activity validate = Screens.openNext(5000);
		assertTrue(validate instanceof Validate_SmsActivity);
		assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast());
		((EditText) validate.findViewById(R.id.input_validate_code)).setText(ServerCalls.smsCode(phone));
		validate.findViewById(R.id.next).performClick();
		Activity password = Screens.openNext(5000);
		assertTrue(password instanceof InputPasswordActivity);
		return password;
	}

	private static void submit(Activity password, String pwd, String again) {
		((EditText) password.findViewById(R.id.input_password)).setText(pwd);
		((EditText) password.findViewById(R.id.input_password_again)).setText(again);
		password.findViewById(R.id.submit).performClick();
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Activity login = LoginTest.loginScreen();
		login.findViewById(R.id.text_register).performClick();
		Activity first = Screens.openNext(2000);
		assertTrue(first instanceof Register_SendCodeActivity);
		String phone = ServerCalls.newPhone();
		Activity password = toPasswordScreen(first, phone);
		submit(password, "abc123", "abc123");
		// Gives the server's reply and the screens' finishing 1.5 seconds to complete.
		Screens.idle(1500);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		// Both register screens finish, which leaves the original login screen on top.
		assertTrue(password.isFinishing() && first.isFinishing());

		// The login screen from the start of the test is used again.
		LoginTest.assertMain(LoginTest.logIn(login, phone, "abc123", false), 1);
	}

	@Test
	public void resetForgottenPasswordThenOnlyTheNewOneLogsIn() throws Exception {
		// Creates a parent on the server with the old password.
		String phone = ServerCalls.newParent("old111");
		Activity login = LoginTest.loginScreen();
		login.findViewById(R.id.text_forget1).performClick();
		Activity first = Screens.openNext(2000);
		assertTrue(first instanceof Reset_SendCodeActivity);
		Activity password = toPasswordScreen(first, phone);
		submit(password, "new222", "new222");
		Screens.idle(1500);
		assertEquals("密码重置成功，请登录", ShadowToast.getTextOfLatestToast());
		assertTrue(password.isFinishing() && first.isFinishing());

		// The old password is refused after the reset.
		LoginTest.tapLogin(login, phone, "old111", false);
		assertEquals("帐号或密码错误", LoginTest.toastAndStay(5000));
		LoginTest.assertMain(LoginTest.logIn(login, phone, "new222", false), 1);
	}

	@Test
	public void emptyFieldBadPhoneAndWrongCodeSaySo() throws Exception {
		Activity login = LoginTest.loginScreen();
		login.findViewById(R.id.text_register).performClick();
		Activity first = Screens.openNext(2000);
		first.findViewById(R.id.get_code).performClick();
		assertEquals("手机号不能为空", LoginTest.toastAndStay(0));
		((EditText) first.findViewById(R.id.input_phone_num)).setText("2380000000");
		first.findViewById(R.id.get_code).performClick();
		assertEquals("请输入正确的手机号码", LoginTest.toastAndStay(0));

		String phone = ServerCalls.newPhone();
		((EditText) first.findViewById(R.id.input_phone_num)).setText(phone);
		first.findViewById(R.id.get_code).performClick();
		Activity validate = Screens.openNext(5000);
		// An empty code is rejected on the validate screen itself.
		validate.findViewById(R.id.next).performClick();
		assertEquals("验证码不能为空", LoginTest.toastAndStay(0));
		String code = ServerCalls.smsCode(phone);
		((EditText) validate.findViewById(R.id.input_validate_code)).setText(code.equals("000000") ? "111111" : "000000");
		validate.findViewById(R.id.next).performClick();
		// The toast is reset so that toastAndStay waits for the server's reply rather than
		// returning the earlier empty-code toast.
		ShadowToast.reset();
		assertEquals("验证码错误", LoginTest.toastAndStay(5000));

		((EditText) validate.findViewById(R.id.input_validate_code)).setText(code);
		validate.findViewById(R.id.next).performClick();
		Activity password = Screens.openNext(5000);
		// Empty passwords are rejected before submitting.
		submit(password, "", "");
		assertEquals("密码不能为空", LoginTest.toastAndStay(0));
		// Passwords that differ by one character must be rejected as a mismatch.
		submit(password, "abc123", "abc124");
		assertEquals("两次输入的密码不一致", LoginTest.toastAndStay(0));
	}
}
