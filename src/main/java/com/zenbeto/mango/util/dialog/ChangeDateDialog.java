/*
 * Bottom-sheet dialog for picking a year, month and day on three WheelView columns, each fed by a
 * DateWheelAdapter over a string list. onCreate finds the views and calls initToday, which sets
 * the wheels to the current date. Changing the year rebuilds the month wheel. Changing the month
 * recomputes the day count and rebuilds the day wheel. Each change stores the label in
 * selected_year, selected_month or selected_day and re-highlights it. Pressing sure passes those
 * labels, without their units, to OnDateChangedListener.
 */
package com.zenbeto.mango.util.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbeto.mango.R;
import com.zenbeto.mango.core.wegdit.wheelview.adapters.AbstractWheelAdapter;
import com.zenbeto.mango.core.wegdit.wheelview.views.OnWheelChangedListener;
import com.zenbeto.mango.core.wegdit.wheelview.views.OnWheelScrollListener;
import com.zenbeto.mango.core.wegdit.wheelview.views.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * <p>
 * 介绍：
 *     选择日期的对话框
 * </p>
 *
 */
public class ChangeDateDialog extends AlertDialog implements View.OnClickListener{
    private View outerLayout;
    private View contentLayout;

    private WheelView wv_year;
    private WheelView wv_month;
    private WheelView wv_day;

    private DateWheelAdapter adapter_year;
    private DateWheelAdapter adapter_month;
    private DateWheelAdapter adapter_day;

    /**
     * Backing lists for the three adapters; the fill methods clear and refill them in place, and
     * the listeners build a new adapter after each refill.
     */
    private ArrayList<String> years = new ArrayList<>();
    private ArrayList<String> months = new ArrayList<>();
    private ArrayList<String> days = new ArrayList<>();

    /** 当前选择器上的年月日字符串 */
    private String selected_year,selected_month,selected_day;

    /**
     * Also fixes the first entry of the year wheel, which is the earlier of this and the clock
     * year.
     */
    private int year = currentYear();
    private int month = 1;
    private int day = 1;
    /**
     * monthCount is set to 12 by setDate and yearIndex; dayCount is set by updateDayCount and
     * sizes the day wheel.
     */
    private int monthCount;
    private int dayCount;

    private int selectedTextSize = 18;
    private int normalTextSize = 16;
    private static final String YEAR_UNIT = "年";
    private static final String MONTH_UNIT = "月";
    private static final String DAY_UNIT = "日";

    /**
     * highlightSelected reads these fields on each call, while an adapter receives the values that
     * are current when it is built.
     */
    private int selectedColor = 0;
    private int normalColor = 0;

    private TextView tv_sure,tv_cancel;

    private OnDateChangedListener listener;
    private Context context;


    /**
     * Uses a transparent dialog style; views and wheels are set up in onCreate.
     */
    public ChangeDateDialog(Context context){
        super(context, R.style.AppCompatDialog_Transparent);
        this.context = context;
    }

    /**
     * 日期选择的监听器
     */
    public interface OnDateChangedListener{
        /**
         *当选择完日期后点确定后的回调方法
         * @param year 选择的年份
         * @param month 选择的月份
         * @param day 选择的日期
         */
        void onDateSelected(String year,String month,String day);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_change_date);
        Window window = this.getWindow();
        if(window != null){
            // Pins the dialog to the bottom at full display width and content height, with a
            // half-strength dim behind it.
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.dimAmount=0.5f;
            lp.alpha=1.0f;

            window.setAttributes(lp);
            window.setWindowAnimations(R.style.ShareDialogAnim);
        }

        //获得Ui控件
        wv_year = (WheelView) findViewById(R.id.wv_birth_year);
        wv_month = (WheelView) findViewById(R.id.wv_birth_month);
        wv_day = (WheelView) findViewById(R.id.wv_birth_day);
        outerLayout = findViewById(R.id.ly_change_date);
        contentLayout = findViewById(R.id.ly_change_date_child);
        tv_sure = (TextView) findViewById(R.id.btn_myinfo_sure);
        tv_cancel = (TextView) findViewById(R.id.btn_myinfo_cancel);

        // Both the outer layout and the inner panel listen, so onClick can tell a tap outside the
        // panel, which dismisses, from one inside it, which is ignored.
        outerLayout.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        tv_sure.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // Must follow the findViewById calls, because setDate builds the wheels only when wv_year
        // is non-null.
        initToday();


        wv_year.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel,int oldValue, int newValue) {
                // Reads the new year label and strips the unit to update year. It then rebuilds
                // the month wheel starting from the first month; the yearIndex call sets
                // monthCount to 12 before fillMonths reads it.
                int currentItem = wheel.getCurrentItem();
                String selectedYear = (String)adapter_year.getItemText(currentItem);
                ChangeDateDialog.this.selected_year = selectedYear;
                highlightSelected(selectedYear, adapter_year);
                //更新月份
                year = Integer.parseInt(selectedYear.replace(YEAR_UNIT, ""));
                yearIndex(year);
                fillMonths(monthCount);
                // New adapter over the refilled months list, with index 0 as its current item.
                adapter_month = new DateWheelAdapter(context, months,0, selectedTextSize, normalTextSize, selectedColor, normalColor);
                wv_month.setVisibleItems(5);
                wv_month.setViewAdapter(adapter_month);
                wv_month.setCurrentItem(0);
            }
        });
        // When scrolling stops, re-applies the highlight to the item the wheel rests on.
        wv_year.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView v) {
                String current = (String)adapter_year.getItemText(v.getCurrentItem());
                highlightSelected(current, adapter_year);
            }

            @Override
            public void onScrollingStarted(WheelView v) {

            }
        });

        wv_month.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel,int oldValue, int newValue) {
                // Example: label "2月" parses to 2, and monthIndex calls updateDayCount, which sets
                // dayCount to 28 or 29 for the stored year. The day wheel is then refilled with
                // that many days and reset to the first.
                String selectedMon = (String)adapter_month.getItemText(wheel.getCurrentItem());
                selected_month = selectedMon;
                highlightSelected(selectedMon, adapter_month);
                //更新日
                monthIndex(Integer.parseInt(selectedMon.replace(MONTH_UNIT, "")));
                fillDays(dayCount);
                adapter_day = new DateWheelAdapter(context, days, 0, selectedTextSize, normalTextSize, selectedColor, normalColor);
                wv_day.setVisibleItems(5);
                wv_day.setViewAdapter(adapter_day);
                wv_day.setCurrentItem(0);
            }
        });
        // 设置月份滚轮滚动事件
        wv_month.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView v) {
                String current = (String)adapter_month.getItemText(v.getCurrentItem());
                highlightSelected(current, adapter_month);
            }

            @Override
            public void onScrollingStarted(WheelView v) {

            }
        });
        // 为日添加即时改变监听器
        wv_day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // A day change only records and highlights the label; no other wheel depends on
                // it.
                int currentItem = wheel.getCurrentItem();
                String selectedDay = (String)adapter_day.getItemText(currentItem);
                highlightSelected(selectedDay, adapter_day);
                selected_day =selectedDay;
            }
        });
        wv_day.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView v) {
                String current = (String)adapter_day.getItemText(v.getCurrentItem());
                highlightSelected(current, adapter_day);
            }
            @Override
            public void onScrollingStarted(WheelView v) {

            }
        });
    }

    /**
     * Builds all three wheels from year, month and day. The year index is looked up over the same
     * range fillYears just produced. The day index is day-1 because the day list starts at 1.
     */
    private void initWheels(){
        // 设置年
        fillYears();
        adapter_year = new DateWheelAdapter(context, years, yearIndex(year), selectedTextSize, normalTextSize, selectedColor, normalColor);
        wv_year.setVisibleItems(5);
        wv_year.setViewAdapter(adapter_year);
        wv_year.setCurrentItem(yearIndex(year));
        highlightSelected((String)adapter_year.getItemText(wv_year.getCurrentItem()), adapter_year);
        // 设置月
        fillMonths(monthCount);
        // monthIndex also refreshes dayCount for the stored year and month, which fillDays then
        // reads.
        adapter_month = new DateWheelAdapter(context, months,monthIndex(month), selectedTextSize, normalTextSize, selectedColor, normalColor);
        wv_month.setVisibleItems(5);
        wv_month.setViewAdapter(adapter_month);
        wv_month.setCurrentItem(monthIndex(month));
        // 设置日
        fillDays(dayCount);
        adapter_day = new DateWheelAdapter(context, days, day-1, selectedTextSize, normalTextSize, selectedColor, normalColor);
        wv_day.setVisibleItems(5);
        wv_day.setViewAdapter(adapter_day);
        wv_day.setCurrentItem(day-1);
    }




    /**
     * 填充年份滚轮.
     */
    private void fillYears(){
        // Cleared first so a refill does not append to the earlier range.
        years.clear();
        // If the earlier of the stored year and the current year is Y, index k holds Y+k, and the
        // last entry is 2099.
        for(int i=Math.min(year, currentYear());i<2100;i++){
            years.add(i+YEAR_UNIT);
        }
    }

    /**
     * 填充月份滚轮.
     */
    private void fillMonths(int count){
        months.clear();
        // Labels run from 1 to count with the unit appended, so count 12 gives 1月 to 12月; count 0
        // leaves the list empty.
        for (int i=1;i<=count;i++){
            months.add(i + MONTH_UNIT);
        }
    }

    /**
     * 填充日滚轮.
     */
    private void fillDays(int count){
        days.clear();
        for (int i = 1;i<= count;i++){
            days.add(i +DAY_UNIT);
        }
    }

    /**
     * 设置日期改变的监听器
     */
    public void setListener(OnDateChangedListener listener){
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
        // Passes the labels without units, e.g. "2024年" becomes "2024"; the dismiss at the end
        // then closes the dialog.
        if(view == tv_sure){
            if(listener != null){
                listener.onDateSelected(selected_year.replace(YEAR_UNIT, ""), selected_month.replace(MONTH_UNIT, ""), selected_day.replace(DAY_UNIT, ""));
            }
        }
        else if(view != tv_sure){
            // Taps on the inner panel return early so the dialog stays open; the outer layout and
            // cancel both dismiss.
            if(view == contentLayout){
                return;
            }
            dismiss();
        }
        dismiss();
    }

    /**
     *  高亮当前的字体
     * @param current 选中的字符串
     * @param wheel 选中的滚轮
     */
    private void highlightSelected(String current, DateWheelAdapter wheel) {
        // Walks the adapter's item views and styles the one whose text equals current as selected
        // and the rest as normal. It sets both the view's text size and its paint's.
        ArrayList<View> list = wheel.getItemViews();
        int size = list.size();
        for (int i=0;i<size;i++) {
            TextView tv = (TextView) list.get(i);
            String text = tv.getText().toString();
            //如果字符串相等，则设置为选中的样式
            if (current.equals(text)) {
                tv.setTextSize(selectedTextSize);
                tv.getPaint().setTextSize(selectedTextSize);
                tv.setTextColor(this.selectedColor);
            }
            //如果字符串不相等，则设置为普通的样式
            else {
                tv.setTextSize(normalTextSize);
                tv.getPaint().setTextSize(normalTextSize);
                tv.setTextColor(this.normalColor);
            }
        }
    }


    /**
     * 当前的年份
     */
    public int currentYear(){
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 获取当前的月份
     */
    public int currentMonth(){
        // Calendar months start at 0, so 1 is added to give 1 to 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * 获取当前的天
     */
    public int currentDay(){
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 初始化表盘为今天的日期
     */
    private void initToday(){
        // setDate runs initWheels here because the wheels are already found, so they show today;
        // month and day are reset to 1 only afterwards, which does not move the wheels.
        setDate(currentYear(), currentMonth(), currentDay());
        day = 1;
        month = 1;
    }

    /**
     * 设置某年某月某日的日期
     */
    public void setDate(int year, int month, int day){
        // Keeps the label strings in step with the numbers, so onClick reports this date even if
        // no wheel is moved.
        this.selected_year = year + YEAR_UNIT;
        this.selected_month = month + MONTH_UNIT;
        this.selected_day = day + DAY_UNIT;

        this.year = year;
        this.month = month;
        this.day = day;

        monthCount = 12;
        updateDayCount(year, month);
        // Before onCreate the wheels are null, so only the fields and labels are stored.
        if(wv_year != null){
            initWheels();
        }
    }

    /**
     * 根据这个年份来获取它在滚轮上的位置
     */
    private int yearIndex(int year){
        // Counts from the first year on the wheel to find year's position. A year outside that
        // range yields the list length, one past the end. Example: with start 2020,
        // yearIndex(2023) returns 3. It also resets monthCount to 12.
        monthCount = 12;
        int currentYear = Math.min(this.year, currentYear());
        int i = 0;
        while (currentYear < 2100){
            if(currentYear == year){
                return i;
            }
            i++;
            currentYear++;
        }
        return i;
    }

    /**
     * 根据月份获取它在滚轮上的位置
     */
    private int monthIndex(int month){
        // First updates dayCount for the stored year and this month. Example: monthIndex(3)
        // returns 2; for 12 the loop stops at currentMonth 12 with i at 11, so 11 is returned.
        updateDayCount(year, month);
        int currentMonth = 1;
        int i = 0;
        while (currentMonth < monthCount){
            if(month == currentMonth){
                return i;
            }
            i++;
            currentMonth++;
        }
        return i;
    }

    /**
     * 根据年和月来更新这个月最多有多少天
     */
    private void updateDayCount(int year, int month){
        // Leap when divisible by 4 and not by 100, so February 2024 gets 29 days and February 2023
        // gets 28; a month outside 1 to 12 leaves dayCount unchanged.
        boolean leap = year % 4 == 0 && year %100 !=0 ;

        int i= 1;
        while(i<=12){
            switch (month){
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    dayCount = 31;
                    break;

                case 2:
                    if (leap){
                        dayCount = 29;
                    }else{
                        dayCount = 28;
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    dayCount = 30;
                    break;
            }
            i++;
        }
    }

    /**
     * Stored for adapters built later and for highlighting; adapters already built keep the value
     * they were given.
     */
    public void setSelectedColor(int selectedColor){
        this.selectedColor = selectedColor;
    }

    public void setNormalColor(int normalColor){
        this.normalColor = normalColor;
    }

    public void setSelectedTextSize(int size){
        selectedTextSize = size;
    }

    public void setNormalTextSize(int size){
        normalTextSize = size;
    }

    /**
     * Takes item text from the given list, kept by reference, so refilling that list changes what
     * the adapter reports. The text goes into tv_year_value of the item layout.
     */
    private class DateWheelAdapter extends AbstractWheelAdapter{
        ArrayList<String> items;

        protected DateWheelAdapter(Context context, ArrayList<String> items, int current
        , int selectedTextSize, int normalTextSize, int selectedColor,int normalColor) {
            super(context, R.layout.layout_dialog_change_date_item_year, 0, current, selectedTextSize,
                    normalTextSize, selectedColor, normalColor);
            this.items = items;
            setItemTextResource(R.id.tv_year_value);
        }



        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Returns a String, which the listeners rely on when they cast getItemText results to
            // String.
            return items.get(index) + "";
        }
    }

}
