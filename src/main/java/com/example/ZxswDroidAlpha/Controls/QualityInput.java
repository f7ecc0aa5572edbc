/*
 * A quantity stepper made of an EditText between a minus button and a plus button. Each button
 * parses the text with AmountParser, steps it by one, clamps the result at zero, formats it with
 * FormatUtil.formatQuantity and writes it back with the cursor at the end. Every text change,
 * whether typed or made by a button, reaches the single registered OnValueChangedListener through
 * notifyValueChanged.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.math.BigDecimal;

public class QualityInput extends RelativeLayout {

	public Button subButton;
	public EditText quaInput;
	public Button addButton;
	
	private OnValueChangedListener valueChangedListener;	
		
	public QualityInput(Context context) {
		this(context,null);
	}

	public QualityInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_qua_input, this);
		
		initViews();
	}

	private void initViews(){
		subButton = (Button) findViewById(R.id.btn_qua_sub);
		quaInput = (EditText) findViewById(R.id.txt_qua);
		addButton = (Button) findViewById(R.id.btn_qua_add);
		
		subButton.setOnClickListener(subClickListener);		
		quaInput.addTextChangedListener(quaTextWatcher);
		addButton.setOnClickListener(addClickListener);
	}
	
	private OnClickListener subClickListener  = new OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Example: "0.5" becomes -0.5 and is clamped to 0; "3" becomes 2.
			BigDecimal newValue = getDecimalValue().subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
			
			// Focus moves to the field before the text is set, so the cursor that setValue places
			// at the end belongs to the focused input.
			focusInput();
			setDecimalValue(newValue);
			
			// setValue has already triggered quaTextWatcher, so one click notifies the listener
			// twice.
			notifyValueChanged();
		}
	};
	private TextWatcher quaTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, including when the field is emptied, so listeners must handle
			// any text that getDecimalValue may receive.
			notifyValueChanged();
		}
	};	
	private OnClickListener addClickListener  = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The clamp matters for negative typed values: "-3" plus one gives -2, which becomes
			// 0.
			BigDecimal newValue = getDecimalValue().add(BigDecimal.ONE).max(BigDecimal.ZERO);
			
			focusInput();
			setDecimalValue(newValue);
			
			notifyValueChanged();
		}
	};
	
	public String getValue(){
		
		return quaInput.getText().toString();
	}
	
	/**
	 * Moves the cursor to the end of the new text, so further typing appends.
	 */
	public void setValue(String value){
		
		quaInput.setText(value);
		Editable text = quaInput.getText();
		Selection.setSelection(text, text.length());				
	}
	
	public BigDecimal getDecimalValue(){
		String value = quaInput.getText().toString();
		BigDecimal decimalValue = AmountParser.parseDecimal(value);
		return decimalValue;
	}
	
	public void setDecimalValue(BigDecimal value){
		
		String strValue = FormatUtil.formatQuantity(value);
		setValue(strValue);
	}

	/**
	 * Holds only one listener; a new call replaces the previous one, and null stops notifications.
	 */
	public void setOnValueChangedListener(OnValueChangedListener listener){
		
		valueChangedListener = listener;
		
	}
	
	protected void notifyValueChanged(){
		
		if(valueChangedListener!=null){
			valueChangedListener.onValueChanged(this);
		}		
	}

	/**
	 * Returns true when the field already has focus; otherwise it returns the result of
	 * requestFocus.
	 */
	public boolean focusInput()
	{
		boolean result = true;
		
		if(!quaInput.isFocused()){
			
			result = quaInput.requestFocus();
		}		

		return result;		
	}
	
	public interface OnValueChangedListener {
		
		/**
		 * The view passed in is the QualityInput itself, not the inner EditText.
		 */
		public void onValueChanged(View view);		
	}
	
}
