/*
 * Fills the feedback form's contact and text fields and taps send. The tests check that a valid
 * entry reaches the server and closes the screen, and that a refusal from the server keeps the
 * screen open. They also check which contacts the local check accepts or rejects.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	private FeedbackActivity feedback;

	@Before
	public void setUp() {
		AppHost.setUp();
		feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
	}

	private void send(String contact, String text) {
		((EditText) feedback.findViewById(R.id.feedback_mobile)).setText(contact);
		((EditText) feedback.findViewById(R.id.feedback_content)).setText(text);
		feedback.findViewById(R.id.feedback_send_btn).performClick();
	}

	@Test
	public void feedbackIsPostedThenToastedAndTheScreenCloses() {
		send("reader@mail.example.com", "希望增加夜间模式");
		AppHost.waitFor(feedback::isFinishing);
		assertEquals("提交成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());
		// The server's log line ends with info= and content= fields holding the contact and the
		// text; endsWith ignores whatever prefix the server writes.
		assertTrue(AppHost.server.feedbackReceived().stream()
				.anyMatch(l -> l.endsWith(" info=reader@mail.example.com content=希望增加夜间模式")));
	}

	@Test
	public void theServersRefusalIsShownAndTheScreenStays() {
		// Text of spaces gets past the local empty check, which gives a different toast, so the
		// 反馈内容不能为空 refusal comes back from the server.
		send("13812345678", "   ");
		AppHost.waitFor(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void contactMustBeAnEmailAMobileNumberOf13_15_18OrEmpty() {
		// Mobile numbers must have eleven digits and start with 13, 15 or 18. Mail addresses need
		// a name, an @ and a domain that ends in a dot plus at least two letters.
		String[] valid = { "", "reader@mail.example.com", "a.b-c@news.cn", "13812345678", "15012345678", "18912345678" };
		String[] invalid = { "12345678901", "14712345678", "1381234567", "138123456789", "reader@mail", "reader.mail.cn",
				"reader@mail.c", "@mail.cn" };
		// with an empty text a valid contact goes on to the text check, which refuses it
		for (String contact : valid) {
			send(contact, "");
			// The contact is passed as the assertion message, so a failure names the input that
			// caused it.
			assertEquals(contact, "请输入反馈内容", ShadowToast.getTextOfLatestToast());
		}
		for (String contact : invalid) {
			send(contact, "");
			assertEquals(contact, "请输入有效的邮箱或手机号码", ShadowToast.getTextOfLatestToast());
		}
	}
}
