/*
 * Shows the about screen. onCreate fills seven TextViews from the about2 layout with HTML text,
 * where headings are coloured black through font tags and each paragraph starts with non-breaking
 * spaces. onClick closes the screen when the back button is pressed. No click listener is
 * registered in this class.
 */
package com.norteren.jikenews.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.norteren.jikenews.R;
import com.norteren.ui.JikeActivity;

public class AboutActivity extends JikeActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call. Without it the lookups return null
		// and the setText calls that follow throw.
		setContentView(R.layout.about2);
		TextView paragraph = (TextView)findViewById(R.id.tv1);
		// Html.fromHtml collapses ordinary spaces, so eight &nbsp; entities are used to indent
		// each paragraph.
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;想要第一时间掌握第一手的新闻资讯吗？即刻下载" +
			"<font color='black'>即刻新闻 v1.4</font>，打造属于自己的新闻资讯空间。 "));
		// The one paragraph variable is reused for each view. tv1 and tv2 hold the two intro
		// paragraphs, and tv_1 to tv_6 hold the numbered feature items.
		paragraph = (TextView)findViewById(R.id.tv2);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;即刻新闻是即刻搜索（www." +
			"news-search.example）2012年倾力打造的新闻客户端。依托搜索引擎的迅速全面搜罗新闻资讯的优势，即刻新闻脱离单一媒体源" +
			"的局限，突破时间、地域限制，为用户提供国内、国际、互联网、科技、财经、娱乐、体育、房产、教育、军事、" +
			"社会、汽车十二大类的优质新闻。 "));
		// Each numbered item wraps only its heading in the black font tag, so the body text keeps
		// the TextView's own colour.
		paragraph = (TextView)findViewById(R.id.tv_1);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;1、<font color='black'>" +
			"焦点新闻，即刻速递：</font>首页默认图文并茂的焦点新闻列表，全天候更新不间断。排除人工排名干扰，由系" +
			"统第一时间自动抓取最热最快新闻，及时客观。"));
		paragraph = (TextView)findViewById(R.id.tv_2);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;2、<font color='black'>" +
			"精选多图，清晰展示：</font>相同新闻，即刻新闻精心推送多张全角度新闻图片，为用户提供更贴心的新闻阅读体验。"));
		paragraph = (TextView)findViewById(R.id.tv_3);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;3、<font color='black'>" +
					"新闻时间轴，焦点不错过：</font>独创24小时新闻时间轴，通过拖拽轻松回顾当天所有焦点新闻，全面提升阅读效率。"));
		paragraph = (TextView)findViewById(R.id.tv_4);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;4、<font color='black'>" +
		"城市自定义，新闻天气一站报：</font>涵盖全国300余个主要城市的新闻及天气预报，随心选择关注城市，浏览当地的实时新闻。"));
		paragraph = (TextView)findViewById(R.id.tv_5);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;5、<font color='black'>" +
			"精彩内容，一键分享：</font>你可以将喜欢的新闻内容一键分享至微博，与网友互动讨论。目前只支持新浪微" +
			"博，我们将陆续完善分享方式。"));
		paragraph = (TextView)findViewById(R.id.tv_6);
		paragraph.setText(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;6、<font color='black'>" +
			"历史事件，天天知晓：</font>在“实时”模块中，用户可了解到历史上的今天发生的所有重大历史事件。"));
	}
	
	/**
	 * Only the back button id is handled. Clicks from any other view fall through the switch and
	 * do nothing.
	 */
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_back_btn:
                finish();
                break;
        }
    }
	
}
