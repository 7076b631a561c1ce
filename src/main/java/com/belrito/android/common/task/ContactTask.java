package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class used to manage contact details using asyn task.
 * 
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {

  /** The Constant TAG. */
  private static final String TAG = ContactTask.class.getSimpleName();

  /** The parent. */
  private Activity parent;

  /** The new contact. * */
  private ExtendedContact newContact;

  protected ProgressDialog progressDialog;

  private OnContactAddListener onContactAddListener;

  private boolean isNewContact;

  /**
   * Instantiates a new contact task.
   *
   * @param parent the parent
   * @param jid the jid
   * @param displayName the display name
   */
  public ContactTask(Activity parent, String jid, String displayName) {

    // Delegates with no phones, no web URL and a contact id of -1, so only the name and JID are
    // set and the contact is treated as new.
    this(parent, jid, displayName, null, null, null, null, null, -1, false);
  }

  /**
   * Instantiates a new contact task.
   *
   * @param parent the parent
   * @param jid the jid
   * @param displayName the display name
   * @param homePhone the home phone
   * @param conferencePhone the conference phone
   * @param pin1 the pin1
   * @param pin2 the pin2
   * @param webUrl the web url
   * @param contactID the contact id
   * @param isConference the is conference
   */
  public ContactTask(Activity parent, String jid, String displayName, String homePhone,
      String conferencePhone, String pin1, String pin2, String webUrl, int contactID,
      boolean isConference) {

    this.parent = parent;
    ExtendedContact newContact = new ExtendedContact();
    if (!TextUtils.isEmpty(displayName)) {
      newContact.setName(displayName);
    }
    if (!TextUtils.isEmpty(webUrl)) {
      newContact.setWeb(webUrl);
    }
    if (isConference) {
      newContact.setType("conference");
    }
    if (!TextUtils.isEmpty(homePhone)) {
      newContact.createHomePhone(homePhone);
    }
    if (!TextUtils.isEmpty(conferencePhone)) {
      newContact.createConfNumber(conferencePhone, pin1, pin2);
    }
    if (!TextUtils.isEmpty(jid)) {
      newContact.addJid(jid);
    }
    // The id is always set, even to -1; doInBackground reads it to decide whether an existing
    // contact is being edited.
    newContact.setId(contactID);
    this.newContact = newContact;
  }

  /**
   * Instantiates a new contact task.
   *
   * @param parent the parent
   * @param extContact the ext contact
   */
  public ContactTask(Activity parent, ExtendedContact extContact) {

    this.parent = parent;
    newContact = extContact;

  }

  @Override
  protected void onPreExecute() {

    super.onPreExecute();
    // Taken before doInBackground, which gives a new contact its id in the address book.
    isNewContact = newContact.getId() == 0 || newContact.getId() == -1;
    // No dialog is shown for a missing or finishing activity; dismissDialog copes with the null
    // that leaves.
    if (parent != null && !parent.isFinishing()) {
      String message = parent.getString(R.string.processing);
      progressDialog = ProgressDialog.show(parent, "", message, true);
    }
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected Boolean doInBackground(Void... params) {

    Boolean b;
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    if (app.isXmppConnected()) {

      XMPPContactManager xmppContactManager = app.getXmppContactManager();
      Addressbook addressbook = xmppContactManager.getAddressbook();
      XmppManager xmppManager = app.getXmppManager();

      // An empty contact list is rebuilt from the XMPP roster first, so the JID and id lookups
      // below have something to match against.
      if (addressbook.getContactList().isEmpty()) {
        xmppContactManager.initializeAddressBookFromXMPPContacts();
      }

      XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
      ArrayList<ExtendedContact> contactsByName;
      ExtendedContact oldContact;

      // Captured before any merge, because the JID branch below may overwrite the id with the
      // stored contact's id.
      int contactID = newContact.getId();
      if (!newContact.getJidList().isEmpty()) {
        String jid = (String) newContact.getJidList().get(0);

        // retrieve information from enterprise directory server (xsi)
        if (app.getUCConfiguration().isDirectoryIntegrationEnabled()) {
          // A directory lookup failure is swallowed on purpose; the contact is still saved with
          // whatever numbers the caller supplied.
          try {
            ArrayList<ContactInfo> contactData = xsiRequestManager.getContactInfoByEmail(jid);
            ContactUtils.populateContactInformation(newContact, contactData);
          } catch (XsiException e) {
            // if info cannot be retrieved can still work with other phone numbers
          }
        }


        // if same jid is already taken, then modify here instead
        contactsByName = addressbook.getContactsByJid(jid);
        // If the JID already belongs to a stored contact, that contact is edited instead of adding
        // a duplicate. Its id, extra numbers, type, default number and favorite and active flags
        // are carried over, while name, web URL and the directory data come from the new contact.
        if (null != contactsByName && contactsByName.size() > 0) {
          oldContact = contactsByName.get(0);
          newContact.setId(oldContact.getId());
          for (Communication number : oldContact.getOtherNumberList()) {
            newContact.addOtherPhone(number);
          }

          newContact.setType(oldContact.getType());
          newContact.setDefaultNumber(oldContact.getDefaultNumber());
          newContact.setFavorite(oldContact.isFavorite());
          newContact.setActive(oldContact.isActive());
        }
      } else {
        if (contactID != -1) {
          newContact.setId(contactID);
          // This path assumes the id exists in the address book; an unknown id returns whatever
          // getContactById gives and is dereferenced without a check.
          oldContact = addressbook.getContactById(contactID);

          for (Communication number : oldContact.getOtherNumberList()) {
            newContact.addOtherPhone(number);
          }
          newContact.setAddress(oldContact.getAddress());
          newContact.setType(oldContact.getType());
          newContact.setEmail(oldContact.getEmail());
          newContact.setDefaultNumber(oldContact.getDefaultNumber());
          newContact.setFavorite(oldContact.isFavorite());
          newContact.setActive(oldContact.isActive());
        }
      }

      // The local book is updated and sorted before the server edit and the change notifications,
      // so listeners see the sorted list that includes this contact.
      addressbook.updateContact(newContact);
      ContactUtils.sortContacts(addressbook);
      xmppManager.editExtendedContact(newContact, addressbook);
      xmppContactManager.notifyContactChanged(newContact);
      xmppContactManager.notifyContactDataChanged();
      b = true;
    } else {
      b = false;
    }
    return b;
  }

  /**
   * set contact add success listener.
   * 
   * @param listener {#OnContactAddListener}
   */
  public void setOnContactAddSuccessListener(OnContactAddListener listener) {

    onContactAddListener = listener;
  }

  /**
   * Activity UI tasks.
   *
   * @param result the result
   */
  @Override
  protected void onPostExecute(Boolean result) {

    if (parent != null) {
      dismissDialog();

      if (!isCancelled()) {
        String toastText = "";
        // The toast label falls back in order: display name, first JID, first conference number,
        // first home phone. It stays empty if none is present.
        String displayName = newContact.getDisplayName();

        if (!TextUtils.isEmpty(displayName)) {
          toastText = displayName;
        } else {
          if (!newContact.getJidList().isEmpty()) {
            toastText = ContactUtils.getContactIndenty((String) newContact.getJidList().get(0));
          } else {
            if (!newContact.getConfNumberList().isEmpty()) {
              toastText = ContactUtils.getContactIndenty(
                  ((Communication) newContact.getConfNumberList().get(0)).getNumber());
            } else {
              if (!newContact.getHomePhoneList().isEmpty()) {
                toastText = ContactUtils.getContactIndenty(
                    ((Communication) newContact.getHomePhoneList().get(0)).getNumber());
              }
            }
          }
        }

        // An id of 0 or -1 is read as a newly added contact, and only then is a toast shown.
        // Edited contacts only notify the listener on success.
        if (isNewContact) {
          if (result) {
            // A successful add gives no toast and no listener call when XMPP is disabled.
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
              String addTrue;
              // Falls back to the plain string if formatting with the label throws.
              try {
                addTrue = parent.getString(R.string.contact_addtrue, toastText);
              } catch (Exception e) {
                addTrue = parent.getString(R.string.contact_addtrue);
              }

              Toast.makeText(parent, addTrue, Toast.LENGTH_SHORT).show();
              Log.d(TAG, toastText);
              if (onContactAddListener != null) {
                onContactAddListener.onContactSuccessfullyAdded();
              }
            }
          } else {
            String addFalse;
            try {
              addFalse = parent.getString(R.string.contact_addfalse, toastText);
            } catch (Exception e) {
              addFalse = parent.getString(R.string.contact_addfalse);
            }
            Toast.makeText(parent, addFalse, Toast.LENGTH_SHORT).show();
          }
        } else {
          if (result && (onContactAddListener != null)) {
            onContactAddListener.onContactSuccessfullyAdded();
          }
        }
      }
    }
  }

  public void dismissDialog() {

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

}
