/*
 * Collects a feedback message plus an optional email or mobile number and checks both locally.
 * Only a non-empty message with an empty or well-formed contact value is submitted through
 * FeedbackAsyncTast. The reply then either closes the screen or shows a toast that explains the
 * failure.
 */
package com.norteren.jikenews.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.FeedbackAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.ui.JikeActivity;

import java.util.regex.Pattern;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends JikeActivity {

	private EditText moblieEditText = null;
	private EditText contentEditText = null;
	private TextView [] tv = new TextView[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);
		
		moblieEditText = (EditText) this.findViewById(R.id.feedback_mobile);
		contentEditText = (EditText) this.findViewById(R.id.feedback_content);
		tv[0] = (TextView)findViewById(R.id.feedback_1);
		tv[1] = (TextView)findViewById(R.id.feedback_2);
		tv[2] = (TextView)findViewById(R.id.feedback_3);
		tv[3] = (TextView)findViewById(R.id.feedback_4);
		
		// Returning false lets the field's normal touch handling, such as cursor placement and the
		// keyboard, run after focus is requested.
		moblieEditText.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moblieEditText.requestFocus();				
				return false;
			}
		});
		
		contentEditText.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				contentEditText.requestFocus();
				return false;
			}
		});
	}

	/**
	 * Both buttons are dispatched by view id; any other id does nothing.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if (R.id.feedback_back_btn == id) {
			finish();
		}else if(R.id.feedback_send_btn == id){
			String mobile = moblieEditText.getText().toString();
			Pattern patternEmail = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
			// Accepts 11-digit numbers starting with 13, 15 or 18: "13812345678" passes, while
			// "12812345678" and "1381234567" fail.
			Pattern pattern = Pattern.compile("^(13|15|18)\\d{9}$");
			// An empty contact field is allowed, so feedback can be sent without any contact
			// details.
			if(patternEmail.matcher(mobile).matches() || pattern.matcher(mobile).matches() || TextUtils.isEmpty(mobile)){
				String content = contentEditText.getText().toString();
				if (content != null && !content.equals("")) {
					new FeedbackAsyncTast(this,mobile,content){
						@Override
						protected void onPostExec(ApiResult<String> result) {							
							if(result != null && result.isSuccess()){
								moblieEditText.setText("");
								contentEditText.setText("");
								Toast.makeText(FeedbackActivity.this, result.getResult(), Toast.LENGTH_SHORT).show();
								FeedbackActivity.this.finish();
							}else if(result != null && result.getMessage() != null){
								Toast.makeText(FeedbackActivity.this, result.getMessage(),Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(FeedbackActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
							}				
								
						}
					}.execute();					
				}else{
					Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "请输入有效的邮箱或手机号码", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
