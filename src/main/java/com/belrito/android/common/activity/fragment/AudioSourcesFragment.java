/*
 * Shows a small popup dialog that lists the audio outputs (speaker, handset, Bluetooth) and
 * reports the chosen command code to a listener. newInstance sets the listener, and the fragment's
 * arguments may carry LOC_TOP and LOC_OFFSET. Those are read in onCreateView and applied to the
 * window in onResume through setDialogPosition. Rows are built only while CallController reports a
 * current call. Every dismissal, including a tap outside, sends SOURCE_DISMISS to the same
 * listener.
 */
package com.belrito.android.common.activity.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.SipUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.calling.R;

public class AudioSourcesFragment extends DialogFragment
{
  /**
   * Argument key: true pins the popup to the top-right corner, false or absent pins it
   * bottom-right.
   */
  public static final String LOC_TOP = "LOC_TOP";
  /**
   * Argument key for the window's y offset in pixels, measured from whichever edge LOC_TOP
   * selects; absent reads as 0.
   */
  public static final String LOC_OFFSET = "LOC_OFFSET";

  /**
   * Command codes stored in each list item and passed unchanged to the listener; no row carries
   * SOURCE_DISMISS, which only onDismiss sends.
   */
  public static final int SOURCE_SPEAKER = 0;
  public static final int SOURCE_HANDSET = 1;
  public static final int SOURCE_BLUETOOTH = 2;
  public static final int SOURCE_DISMISS = 3;

  public interface OnAudioSourceSelectedEventListener
  {
    public void onAudioSourceSelected(int source);

  }

  /**
   * Assigned in onCreateView and used in onViewCreated, so it is only valid once the view has been
   * created.
   */
  ListView listView;

  /**
   * Kept only in memory and not in the arguments, so both callbacks check it for null before use.
   */
  private OnAudioSourceSelectedEventListener listener = null;

  /**
   * Stay false and 0 when the fragment has no arguments bundle.
   */
  private boolean isTop;
  private int offset;

  /**
   * The only path that sets the listener; a fragment built with the plain constructor reports
   * nothing.
   */
  public static AudioSourcesFragment newInstance(OnAudioSourceSelectedEventListener listener)
  {
    AudioSourcesFragment f = new AudioSourcesFragment();

    f.setAudioSourceSelectedEventListener(listener);

    return f;
  }

  private void setAudioSourceSelectedEventListener(OnAudioSourceSelectedEventListener _listener)
  {
    listener = _listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Hide the dialog title.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // A tap outside cancels the dialog, which runs onDismiss and so sends SOURCE_DISMISS.
    getDialog().setCanceledOnTouchOutside(true);

    Bundle bundle = getArguments();
    if (bundle != null) {
      isTop = bundle.getBoolean(LOC_TOP, false);
      offset = bundle.getInt(LOC_OFFSET);
    }

    View view = inflater.inflate(R.layout.menu_popup_dialog, container);
    listView = (ListView) view.findViewById(android.R.id.list);

    return view;

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    final FragmentActivity anchor = getActivity();
    final List<DialogListItem> list = new ArrayList<DialogListItem>();

    // With no current call the list stays empty and the popup shows no rows.
    final Call call = CallController.getInstance().getCurrentCall();
    if (call != null) {
      // These values cannot be changed.
      list.add(new DialogListItem(getString(R.string.btn_call_phone_speaker_value), SOURCE_SPEAKER, true,
          R.id.call_control_audio_source_speaker));

      list.add(new DialogListItem(getString(R.string.btn_call_handset), SOURCE_HANDSET, true,
          R.id.call_control_audio_source_handset));

      list.add(new DialogListItem(getString(R.string.btn_call_bluetooth), SOURCE_BLUETOOTH, true,
          R.id.call_control_audio_source_bluetooth));
    }

    final OverflowListAdapter adapter = new OverflowListAdapter(anchor, list, true);
    listView.setDividerHeight(0);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id)
      {
        DialogListItem selected = adapter.getItem(position);
        // The command is the SOURCE_ constant given to the row when the list was built.
        int command = selected.getCommand();
        // Null-checked as in onDismiss; a recreated fragment has no listener.
        if (listener != null) {
          listener.onAudioSourceSelected(command);
        }
      }

    });
    adapter.notifyDataSetChanged();
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Positioned in onResume because the dialog window exists by then, and the layout is reapplied
    // each time the fragment resumes.
    setDialogPosition();
  }

  private void setDialogPosition()
  {
    Window w = getDialog().getWindow();
    WindowManager.LayoutParams lp = w.getAttributes();
    // Zero dim amount leaves the screen behind the popup undimmed.
    lp.dimAmount = 0.f;

    View decorView = getDialog().getWindow().getDecorView();
    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    decorView.measure(widthSpec, heightSpec);

    // Fixed width of 250 dp converted to pixels; the height follows the content.
    lp.width = SipUtils.translateDIPToPixels(getActivity(), 250);
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    if (isTop) {
      w.setGravity(Gravity.TOP | Gravity.RIGHT);
    } else {
      w.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
    }

    // With TOP gravity the offset moves the popup down from the top edge; with BOTTOM gravity it
    // moves it up from the bottom edge.
    lp.y = offset;
    w.setAttributes(lp);
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);

    if (listener != null) {
      listener.onAudioSourceSelected(SOURCE_DISMISS);
    }
  }

}
