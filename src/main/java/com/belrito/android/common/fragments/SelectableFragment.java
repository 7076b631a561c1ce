/*
 * Forwards selection changes of the fragment's shown item to one SelectionListener. Subclasses
 * call the protected methods, and every call is dropped while no listener is set.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.activity.fragment.BaseFragment;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * A panel fragment that keeps the list row of what it shows selected, through the selection
 * listener of its host.
 */
public abstract class SelectableFragment extends BaseFragment
{

  /**
   * Null until setSelectionListener is called. While it is null, every on... method below does
   * nothing.
   */
  private SelectionListener selectionListener;

  public void setSelectionListener(SelectionListener selectionListener)
  {
    this.selectionListener = selectionListener;
  }

  /**
   * Both contact overloads pass the item on unchanged. Which one runs is chosen at compile time
   * from the argument's declared type.
   */
  protected void onSelectContact(AbstractContact contact)
  {
    if (selectionListener != null) {
      selectionListener.onSelectContact(contact);
    }
  }

  protected void onSelectContact(ContactInfo contact)
  {
    if (selectionListener != null) {
      selectionListener.onSelectContact(contact);
    }
  }

  protected void onSelectCallLog(CallLogInfo callLog)
  {
    if (selectionListener != null) {
      selectionListener.onSelectCallLog(callLog);
    }
  }

  protected void onRemoveContactSelection()
  {
    if (selectionListener != null) {
      selectionListener.onRemoveContactSelection();
    }
  }

  protected void onRemoveCallLogSelection()
  {
    if (selectionListener != null) {
      selectionListener.onRemoveCallLogSelection();
    }
  }
}
