/*
 * Shows a date picker for choosing a birthday and keeps the choice in a static Calendar shared by
 * every instance in the process. When the set button is pressed, it sends the day, month and year
 * to Unity. onCreate seeds that Calendar in one of three ways: a one-time 1990-01-01 default, a
 * reset if the date lies past this year, or a parsed "birthday" extra in "change" mode. It then
 * binds the picker to the Calendar, and the picker listener writes each change back and refreshes
 * the label. The picker's inner number fields are found by walking its view tree and given larger
 * text.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.PreferencesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BirthdayActivity extends Activity {

	private final static int DEFAULT_YEAR = 1990;
	private final static int FIRST_YEAR = 1901;
	/**
	 * Fixed when the class loads, so a process still running after New Year keeps the older year
	 * as its upper bound.
	 */
	private final static int LAST_YEAR = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Static, so the last chosen date survives closing and reopening this screen within the same
	 * process.
	 */
	private final static Calendar m_Calendar = Calendar.getInstance();

	TextView m_TextView;
	Button m_BtnSet;
	Button m_BtnClose;
	DatePicker m_DatePicker;

	// 日期变化监听
	private DatePicker.OnDateChangedListener m_Listener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// Years wrap around the allowed range: going past LAST_YEAR jumps to FIRST_YEAR, and
			// going below FIRST_YEAR jumps to the current year. In both cases init re-seats the
			// picker with the same listener.
			if(year > LAST_YEAR) {	//如果设定的年份比当前年份大，则设置成最早年份FIRST_YEAR
				year = FIRST_YEAR;
				view.init(year, monthOfYear, dayOfMonth, this);
			}

			if(year < FIRST_YEAR) {	//如果设定的年份比最早年份小，则设置成LAST_YEAR(今年)
				year = LAST_YEAR;
				view.init(year, monthOfYear, dayOfMonth, this);
			}
			m_Calendar.set(Calendar.YEAR, year);
			m_Calendar.set(Calendar.MONTH, monthOfYear);
			m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			setBirthday();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this,"birthday"));
		final String type = getIntent().getStringExtra("type");

		String birthday = getIntent().getStringExtra("birthday");

		final String isFirstEnter = PreferencesUtil.get("isFirstEnter");
		// Only the first visit resets the shared calendar to 1990-01-01 and stores "1" under the
		// flag, so later visits keep the remembered date.
		if (isFirstEnter.equals("")) {
			m_Calendar.set(DEFAULT_YEAR, Calendar.JANUARY, 1);
			PreferencesUtil.save("isFirstEnter", "1");
		}

		// A remembered date that lies after 31 December of LAST_YEAR is also put back to
		// 1990-01-01.
		if (isDateAfter(m_Calendar)) {//如果记录的日期晚于今年最后一天，则设置成默认时间
			m_Calendar.set(DEFAULT_YEAR, Calendar.JANUARY, 1);
		}

		m_TextView = (TextView) findViewById(ResourceUtil.getId(this, "tv0"));
		m_DatePicker = (DatePicker)findViewById(ResourceUtil.getId(this, "dp0"));
		// Runs only in "change" mode with a birthday extra, which must read as yyyy-MM-dd, e.g.
		// "2001-05-20". If parsing fails, the calendar keeps its earlier value.
		if (("change").equals(type) && CommonUtils.isNotEmpty(birthday)){
			SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			Date date;
			try {
				date = format.parse(birthday);
				m_Calendar.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The text view is found before this point because setBirthday and the listener both write
		// to it.
		m_DatePicker.init(m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DAY_OF_MONTH), m_Listener);
		setBirthday();
		SetTextSize(m_DatePicker);
		m_BtnSet = (Button) findViewById(ResourceUtil.getId(this, "bt0"));
		m_BtnSet.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Re-runs the listener with the picker's current values, so the calendar and the
				// wrap rules match what is shown before the values are sent.
				tryNotifyDateSet();
				if (("change").equals(type)) {
					//将生日传给Unity
					SDKManager.sendUnityMessage("GetAndroidMsgDay", String.valueOf(m_Calendar.get(Calendar.DAY_OF_MONTH)));
					// Calendar months start at 0, so January is sent as "1".
					SDKManager.sendUnityMessage("GetAndroidMsgMonth", String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
					SDKManager.sendUnityMessage("GetAndroidMsgYear", String.valueOf(m_Calendar.get(Calendar.YEAR)));

				} else {
					SDKManager.sendUnityMessage("GetCreateAndroidMsgDay", String.valueOf(m_Calendar.get(Calendar.DAY_OF_MONTH)));
					SDKManager.sendUnityMessage("GetCreateAndroidMsgMonth", String.valueOf(m_Calendar.get(Calendar.MONTH)+1));
					SDKManager.sendUnityMessage("GetCreateAndroidMsgYear", String.valueOf(m_Calendar.get(Calendar.YEAR)));
				}
				finish();
			}
		});
		m_BtnClose = (Button) findViewById(ResourceUtil.getId(this, "bt1"));
		m_BtnClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setBirthday() {
		// Two-digit year, e.g. 1990-01-01 is shown as "90-01-01".
		SimpleDateFormat format= new SimpleDateFormat("yy-MM-dd", Locale.CHINA);
		m_TextView.setText(format.format(m_Calendar.getTime()));
	}

	//判断传入的日期是否晚于今年的最后一天，是则返回true，否则返回false
	private boolean isDateAfter(Calendar c) {
		// temp keeps the current time of day on 31 December, so a calendar on that same date
		// counts as after only if its time of day is later.
		Calendar temp = Calendar.getInstance();
		temp.set(LAST_YEAR, Calendar.DECEMBER, 31);
		if (c.after(temp)) {
			return true;
		}
		return false;
	}

	private void tryNotifyDateSet() {
		if (null != m_Listener) {
			// Clearing focus lets a field still being edited apply its value before the picker is
			// read.
			m_DatePicker.clearFocus();
			m_Listener.onDateChanged(m_DatePicker, m_DatePicker.getYear(), m_DatePicker.getMonth(), m_DatePicker.getDayOfMonth());
		}
	}

	/**
	 * Depth-first search through LinearLayout children. A nested layout that holds pickers returns
	 * its list at once, in place of any pickers gathered at this level.
	 */
	private static List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		View child = null;
		if (null != viewGroup) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				child = viewGroup.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				}
				else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) {
						return result;
					}
				}
			}
		}
		return npList;
	}

	/**
	 * Returns the first EditText child, the picker's input field, or null if there is none.
	 */
	private static android.widget.EditText findEditText(NumberPicker np) {
		if (null != np) {
			for (int i = 0; i < np.getChildCount(); i++) {
				View child = np.getChildAt(i);
				if (child instanceof android.widget.EditText) {
					return (android.widget.EditText) child;
				}
			}
		}
		return null;
	}

	private static void SetTextSize(ViewGroup pick)
	{
		List<NumberPicker> npList = findNumberPicker(pick);
		if (npList != null) {
			for (int i = 0; i < npList.size(); i++) {
				android.widget.EditText edittext = findEditText(npList.get(i));
				if (edittext != null) {
					// The one-argument setTextSize uses scaled pixels, so this sets 22sp.
					edittext.setTextSize(22);
				}
			}
		}
	}
}
