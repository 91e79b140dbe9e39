/*
 * Supplies the sixteen keys of an on-screen calculator keypad to a RecyclerView and forwards each
 * press, as its label string, to the hosting TransactionFormActivity through onCalculatorKey.
 * Every key except "C" is a text button that forwards once per click. "C" is drawn as a backspace
 * icon: its touch listener starts a repeating timer on press and cancels it on release, so holding
 * the key forwards "C" again and again.
 */
package in.android.vcredit.ui.txn.calculator;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.ui.h.TransactionFormActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CalculatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<String> buttons;

    /**
     * Weak reference, so the adapter does not keep the activity alive; onTick checks get() for
     * null before it forwards a key.
     */
    private WeakReference<TransactionFormActivity> calculatorRef;
    /**
     * Repeat timer for the "C" key, replaced each time a "C" holder is bound; the touch listener
     * starts and cancels whichever timer was assigned last.
     */
    private CountDownTimer timer;

    /**
     * The label list is built once here and never changed, so positions and view types stay fixed
     * for the adapter's life.
     */
    public CalculatorAdapter(TransactionFormActivity calculatorActivity) {
        this.calculatorRef = new WeakReference<>(calculatorActivity);
        buttons = buildButtonLabels();
    }

    /**
     * Labels in display order, in groups of four: three digits then "C", "X" or "-", and finally
     * ".", "0", "=" and "+". The label string is exactly what gets forwarded, so it must match the
     * keys CalculatorHelper.applyKey switches on.
     */
    private List<String> buildButtonLabels() {
        List<String> buttons = new ArrayList<>();
        buttons.add("7");
        buttons.add("8");
        buttons.add("9");
        buttons.add("C");
        buttons.add("4");
        buttons.add("5");
        buttons.add("6");
        buttons.add("X");
        buttons.add("1");
        buttons.add("2");
        buttons.add("3");
        buttons.add("-");
        buttons.add(".");
        buttons.add("0");
        buttons.add("=");
        buttons.add("+");

        return buttons;
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    /**
     * View type 1 (the "C" key) gets the image layout and an ImageButtonHolder; any other type
     * gets the text layout and a ButtonHolder, matching the casts made in onBindViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_calculator_button_with_image, parent, false);
            return new ImageButtonHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_calculator_button, parent, false);
            return new ButtonHolder(v);
        }
    }

    /**
     * Only "C", compared case-insensitively, is type 1; with the fixed labels that is position 3.
     */
    @Override
    public int getItemViewType(int position) {
        return buttons.get(position).equalsIgnoreCase("C") ? 1 : 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String label = buttons.get(position);
        if (getItemViewType(position) == 0) {
            ButtonHolder ButtonHolder = (ButtonHolder) holder;
            ButtonHolder.button.setText(label);
            // The colour is resolved against the activity held by the weak reference, so binding
            // needs that activity to still be reachable.
            ButtonHolder.button.setTextColor(ContextCompat.getColor(calculatorRef.get(), R.color.black));
            // The label is captured per bind, so a recycled holder forwards the label of the
            // position it was most recently bound to.
            ButtonHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calculatorRef.get().onCalculatorKey(label);
                }
            });
        } else {
            ImageButtonHolder imageButtonHolder = (ImageButtonHolder) holder;
            imageButtonHolder.icon.setImageDrawable(ContextCompat.getDrawable(calculatorRef.get(), R.drawable.ic_backspace_24px));
            // Repeats the delete key while the button is held down
            timer = new CountDownTimer(60 * 1000, 200) {
                // Runs for up to 60 seconds with a tick every 200 ms; each tick forwards "C" once,
                // so holding the key for one second sends about five deletes, and repeating stops
                // on its own after a minute.
                @Override
                public void onTick(long millisUntilFinished) {
                    if (calculatorRef.get() != null)
                        calculatorRef.get().onCalculatorKey(label);
                }

                @Override
                public void onFinish() {
                }
            };
            // Only logs; deletion comes from the timer ticks that the touch listener starts.
            imageButtonHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ButtonState", "CLICK");
                }
            });
            // ACTION_DOWN starts the timer, and ACTION_UP or ACTION_CANCEL stops it. CANCEL is
            // needed because a parent that takes over the gesture, such as a scrolling list, sends
            // CANCEL instead of UP, and the timer would otherwise keep running.
            imageButtonHolder.icon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event != null) {
                        boolean isButtonDown = event.getAction() == MotionEvent.ACTION_DOWN;
                        if (isButtonDown) {
                            Log.d("ButtonState", "DOWN");
                            if (timer != null) timer.start();
                        }
                    }
                    if (event != null) {
                        boolean isButtonUp = event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL;
                        if (isButtonUp) {
                            Log.d("ButtonState", "UP");
                            if (timer != null) timer.cancel();
                        }
                    }
                    // Returning false leaves the event unconsumed, so the view still processes the
                    // touch and its click listener can fire.
                    return false;
                }
            });


        }
    }

    /**
     * Holds the text button that shows and forwards one key label.
     */
    public class ButtonHolder extends RecyclerView.ViewHolder {
        private Button button;

        public ButtonHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.tvCalculatorButton);
        }
    }

    /**
     * Holds the icon view used for the delete key.
     */
    public class ImageButtonHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        public ImageButtonHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ivCalculatorButton);
        }
    }
}
