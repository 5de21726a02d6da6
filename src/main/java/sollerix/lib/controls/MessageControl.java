/*
 * Inline prompt with a message and positive and negative buttons, hidden when created. Callers set
 * texts and an optional listener, then call show; either button informs the listener, if one is
 * set, before hiding the control again.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageControl extends LinearLayout {

	private TextView messageText;
	private Button negativeButton;
	private Button positiveButton;
	private MessageListener listener;
	
	public interface MessageListener {
		public void onPositive();
		public void onNegative();
	}
	
	
	public MessageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MessageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View childView = mInflater.inflate(R.layout.control_message, this);
		
		messageText = (TextView)childView.findViewById(R.id.txt);
		
		negativeButton = (Button)childView.findViewById(R.id.btnNegative);
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNegativeClicked();				
			}
		});
		
		positiveButton = (Button)childView.findViewById(R.id.btnPositive);
		positiveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPositiveClicked();
			}
		});
		
		// The control stays hidden until show is called.
		hide();
		
	}

	/**
	 * The listener runs before the control hides itself; with no listener set the button only
	 * hides the control.
	 */
	private void onNegativeClicked() {
		if (listener != null)
		{
			listener.onNegative();
		}
		hide();
	}
	
	private void onPositiveClicked() {
		if (listener != null)
		{
			listener.onPositive();
		}
		hide();
	}

	public void hide()
	{
		super.setVisibility(View.GONE);
	}
	
	
	public void show()
	{
		super.setVisibility(View.VISIBLE);
	}
	
	
	public void setMessage(int msgResId)
	{
		messageText.setText(msgResId);
	}

	public void setNegative(int resId) {
		negativeButton.setText(resId);
		
	}

	/**
	 * Replaces any earlier listener; passing null makes both buttons only hide the control.
	 */
	public void setOnButtonClickListener(MessageListener listener) {
		this.listener = listener;
	}

	public void setPositive(int resId) {
		positiveButton.setText(resId);		
	}
	
	

}
