/*
 * Keeps the server-side Mobility, Anywhere and Remote Office entries whose number matches the
 * device's own number in step with the VoIP mode, and tells the user by toast. handleBWServices
 * reads the own number from CallSettings and uses the getDuplicate lookups to find the matching
 * entry of each service. It writes a changed active or alerting flag back through the
 * XsiRequestManager and updates CallSettings after Mobility and Anywhere changes. Each lookup
 * first checks a feature code in CallController's cached call settings and returns null when those
 * settings are absent, the feature is unsupported or no number matches. Numbers are compared with
 * PhoneNumberUtil.isNumberMatch, or StringUtils.isPhoneMatch for Mobility identities, so
 * differently formatted forms of the same number can still match.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

import org.belrito.android.calling.R;

public class BWLocationUtils
{
  private final static String TAG = Log.getTagClient(BWLocationUtils.class);

  /**
   * handle the case where the location successfully moved to the device
   * 
   * @param number
   */
  public static void handleBWLocationEnabled(String number)
  {
    // With no own number stored, nothing is compared and no toast is shown.
    String endpoint = CallSettings.getInstance().getOwnPhoneNumber();
    if (!TextUtils.isEmpty(endpoint))
    {
      PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
      PhoneNumberUtil.MatchType res = phoneUtils.isNumberMatch(endpoint, number);
      // Any MatchType other than NO_MATCH and NOT_A_NUMBER counts as a match, so EXACT_MATCH,
      // NSN_MATCH and SHORT_NSN_MATCH all pass. For example, the own number with a country code
      // and the pushed number without one usually yields NSN_MATCH and shows the toast.
      boolean isMatch = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(res) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(res));
      if (isMatch)
      {
        // The toast is shown only when the pushed number is the device's own number, so a location
        // enabled for another number produces no message.
        CallController callController = CallController.getInstance();
        BackgroundToast.show(callController.getContext(),
            callController.getContext().getString(R.string.push_notification_location_enabled));
      }
    }
  }

  /**
   * enable or disable the locations matching the device number, depending on the VoIP mode
   */
  public static void handleBWServices()
  {
    // Nothing happens unless audio is enabled and either push notifications are connected or VoIP
    // mode is configured; all later work assumes that context.
    CallController callController = CallController.getInstance();
    Context context = callController.getContext();
    // check if the audio is enabled at all
    if (callController.isAudioEnabled())
    {
      // check if the client has PN capabilities
      if (callController.arePNConnected() || callController.getUCConfiguration().isVoipModeEnabled())
      {
        // check if we need to enable or disable the locations
        boolean isEnable = callController.arePNConnected() || callController.getUCConfiguration().isVoipModeEnabled()
            ? !CallSharedPreferences.isVoipModeActive() : true;
        // isActiveLocation is only set while enabling, and records that a matching location was
        // already on, which suppresses the no-locations toast at the end.
        boolean isActiveLocation = false;
        // One change flag per service; their combination picks which toast text and how many
        // service names are shown.
        boolean isChangedBWA = false;
        boolean isChangedBWM = false;
        boolean isChangedRO = false;
        String endpoint = CallSettings.getInstance().getOwnPhoneNumber();
        if (!TextUtils.isEmpty(endpoint))
        {
          // Each service is handled in its own try block, so a failure in one still lets the next
          // be checked and its change reported.
          XsiRequestManager xsiRequestManager = callController.getXsiRequestManager();
          try
          {
            // BroadWorks Mobility
            if (CallController.getInstance().getCallSettingsData().isFeatureSupported(208))
            {
              // Newer servers return a list of mobile identities with a per-identity alerting
              // flag. Older servers return a single data set with an active flag, handled in the
              // else branch.
              boolean isAbove21 = CallSettings.getInstance().isBroadWorksVersionAbove21();
              if (isAbove21)
              {
                // in this case we can have multiple identities on each data set
                if (xsiRequestManager.getBroadWorksMobilityServicesRequest(true).isActive())
                {
                  ArrayList<BroadWorksMobileIdentity> identities = xsiRequestManager.getBroadWorksMobilityMobileIdentitiesRequest();
                  for (BroadWorksMobileIdentity identity : identities)
                  {
                    // An identity is written only when its number matches and its alerting flag
                    // differs from isEnable, so repeated calls with an unchanged mode send no
                    // further requests.
                    if (StringUtils.isPhoneMatch(identity.getMobileNumber(), endpoint)
                        && identity.isEnableAlerting() != isEnable)
                    {
                      xsiRequestManager.putMobilityAlerting(identity.getIdentityUri(), isEnable);
                      // The enabled state is recorded in CallSettings after each successful put,
                      // so it reflects the last identity changed.
                      CallSettings.getInstance().setIdentityEnabled(isEnable);
                      isChangedBWM = true;
                    }
                    else if (isEnable && identity.isEnableAlerting())
                    {
                      isActiveLocation = true;
                    }
                  }
                }
              }
              else
              {
                boolean isAbove20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                // getDuplicateBWMData fetches the data set itself and returns it only if its
                // mobile number matches the own number, so null here means either no match or no
                // support.
                BroadWorksMobilityData dataSet = getDuplicateBWMData(endpoint);
                if ((dataSet != null) && (dataSet.isActive() != isEnable))
                {
                  dataSet.setActive(isEnable);
                  xsiRequestManager.putBroadWorksMobilityServicesRequest(dataSet, isAbove20);
                  // The data set is fetched again after the put and stored in CallSettings, so the
                  // cache holds what the server accepted rather than the locally edited object.
                  dataSet = xsiRequestManager.getBroadWorksMobilityServicesRequest(isAbove20);
                  CallSettings.getInstance().setMobilityData(dataSet);
                  isChangedBWM = true;
                }
                else if ((isEnable) && (dataSet != null && dataSet.isActive()))
                {
                  isActiveLocation = true;
                }
              }
            }
          }
          catch (Exception e)
          {
            // This catch takes any Exception, including the NullPointerException that
            // getDuplicateBWMData declares, so a Mobility failure is logged and Anywhere is still
            // tried.
            Log.e(TAG, "Can't handle mobility data", e);
          }
          try
          {
            // BroadWorks Anywhere
            BroadWorksAnywhereLocData bwaDataSet = getDuplicateBWALocation(endpoint);
            // The location is written only when its active flag differs from isEnable. Afterwards
            // the whole Anywhere data is fetched again into CallSettings, like the Mobility
            // refresh above.
            if ((bwaDataSet != null) && (bwaDataSet.isActive() != isEnable))
            {
              bwaDataSet.setActive(isEnable);
              // The location's own telephone number identifies it in the put request, not the
              // device's number.
              xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(bwaDataSet.getTelephoneNumber(), bwaDataSet);
              BroadWorksAnywhereData anywhereData = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
              CallSettings.getInstance().setAnywhereData(anywhereData);
              isChangedBWA = true;
            }
            else if ((isEnable) && (bwaDataSet != null && bwaDataSet.isActive()))
            {
              isActiveLocation = true;
            }
          }
          catch (XsiException e)
          {
            // Only XsiException is caught here; any other exception from the lookup or request
            // leaves handleBWServices without reaching the toast logic.
            Log.e(TAG, "Can't handle anywhere data", e);
          }
          // Remote Office is skipped entirely when the controller ignores it, leaving isChangedRO
          // false.
          if (!callController.ignoreRemoteOffice())
          {
            // Remote Office
            try
            {
              CallForwardData dataSet = getDuplicateROLocation(endpoint);
              if ((dataSet != null) && (dataSet.isActive() != isEnable))
              {
                // A new CallForwardData copies the forward number, ring splash setting and ring
                // count, and only the active flag takes the new value.
                dataSet = new CallForwardData(isEnable, dataSet.getForwardNumber(), dataSet.isRingSplashEnabled(), dataSet.getNbRings());
                xsiRequestManager.putCallForwardServicesRequest(205, dataSet);
                isChangedRO = true;
              }
              else if ((isEnable) && (dataSet != null && dataSet.isActive()))
              {
                isActiveLocation = true;
              }
            }
            catch (XsiException e)
            {
              Log.e(TAG, "Can't handle remote office data", e);
            }
          }
          int formatAll;
          int formatTwoLocations;
          int formatOnlyLocation;
          // Enable and disable use parallel sets of three format strings: all three services, two
          // services, or one service.
          if (isEnable)
          {
            formatAll = R.string.push_notification_enable_all;
            formatTwoLocations = R.string.push_notification_enable_both;
            formatOnlyLocation = R.string.push_notification_enable_one;
          }
          else
          {
            formatAll = R.string.push_notification_disable_all;
            formatTwoLocations = R.string.push_notification_disable_both;
            formatOnlyLocation = R.string.push_notification_disable_one;
          }
          // Branches run from three changed services down to one. For example, if only Anywhere
          // and Remote Office changed, the two-location format gets the Anywhere and Remote Office
          // names.
          if (isChangedBWA && isChangedBWM && isChangedRO)
          {
            try
            {
              BackgroundToast.show(
                  context,
                  context.getString(formatAll, context.getString(R.string.callsettings_broadworks_anywhere),
                      context.getString(R.string.mobility_enabled), context.getString(R.string.callsettings_remote_office)));
            }
            catch (Exception e)
            {
              // If formatting the string with the service names throws, the bare format string is
              // shown instead. The same fallback is used in each branch below.
              BackgroundToast.show(context, context.getString(formatAll));
            }
          }
          else if (isChangedBWM && isChangedRO)
          {
            try
            {
              BackgroundToast.show(
                  context,
                  context.getString(formatTwoLocations, context.getString(R.string.mobility_enabled),
                      context.getString(R.string.callsettings_remote_office)));
            }
            catch (Exception e)
            {
              BackgroundToast.show(context, context.getString(formatTwoLocations));
            }
          }
          else if (isChangedBWA && isChangedRO)
          {
            try
            {
              BackgroundToast.show(
                  context,
                  context.getString(formatTwoLocations, context.getString(R.string.callsettings_broadworks_anywhere),
                      context.getString(R.string.callsettings_remote_office)));
            }
            catch (Exception e)
            {
              BackgroundToast.show(context, context.getString(formatTwoLocations));
            }
          }
          else if (isChangedBWA && isChangedBWM)
          {
            try
            {
              BackgroundToast.show(
                  context,
                  context.getString(formatTwoLocations, context.getString(R.string.callsettings_broadworks_anywhere),
                      context.getString(R.string.mobility_enabled)));
            }
            catch (Exception e)
            {
              BackgroundToast.show(context, context.getString(formatTwoLocations));
            }
          }
          else if (isChangedBWA)
          {
            try
            {
              BackgroundToast.show(context, context.getString(formatOnlyLocation, context.getString(R.string.callsettings_broadworks_anywhere)));
            }
            catch (Exception e)
            {
              BackgroundToast.show(context, context.getString(formatOnlyLocation));
            }
          }
          else if (isChangedBWM)
          {
            try
            {
              BackgroundToast.show(context, context.getString(formatOnlyLocation, context.getString(R.string.mobility_enabled)));
            }
            catch (Exception e)
            {
              BackgroundToast.show(context, context.getString(formatOnlyLocation));
            }
          }
          else if (isChangedRO)
          {
            try
            {
              BackgroundToast.show(context, context.getString(formatOnlyLocation, context.getString(R.string.callsettings_remote_office)));
            }
            catch (Exception e)
            {
              BackgroundToast.show(context, context.getString(formatOnlyLocation));
            }
          }
          else if (isEnable && !isActiveLocation)
          {
            // Reached when nothing changed. While enabling with no matching location already
            // active, the user is told that no location is set up; while disabling, no toast is
            // shown.
            BackgroundToast.show(context, context.getString(R.string.push_notification_no_locations));
          }
        }
        else if (isEnable && !isActiveLocation)
        {
          // With no own number, nothing was looked up and isActiveLocation is still false, so
          // enabling always ends with the no-locations toast and disabling shows nothing.
          BackgroundToast.show(context, context.getString(R.string.push_notification_no_locations));
        }
      }
    }
  }

  /**
   * Finds the BroadWorks Mobility data whose mobile number matches the given number
   * 
   * @param number
   * @return The BWM data set with a matching number, null if there is none
   */
  public static BroadWorksMobilityData getDuplicateBWMData(String number) throws XsiException, NullPointerException
  {
    // Returns null without contacting the server when cached call settings are missing or lack
    // feature 208.
    CallController callController = CallController.getInstance();
    CallSettingsData callSettingsData = callController.getCachedCallSettingsData();
    if ((callSettingsData != null) && (callSettingsData.isFeatureSupported(208)))
    {
      XsiRequestManager xsiRequestManager = callController.getXsiRequestManager();
      boolean isAbove20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
      // The server version picks the request form, the same flag used when this data is written
      // back in handleBWServices.
      BroadWorksMobilityData dataSet = xsiRequestManager.getBroadWorksMobilityServicesRequest(isAbove20);
      // check for a matching number
      if (dataSet != null)
      {
        PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
        PhoneNumberUtil.MatchType res = phoneUtils.isNumberMatch(number, dataSet.getMobilePhoneNumber());
        // Same match rule as elsewhere: every MatchType except NO_MATCH and NOT_A_NUMBER is
        // accepted.
        boolean isMatch = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(res) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(res));
        if (isMatch)
        {
          return dataSet;
        }
      }
    }
    return null;
  }

  /**
   * Finds the BroadWorks Mobility identity whose mobile number matches the given number
   * 
   * @param number
   * @return The identity with a matching number, null if there is none
   */
  public static BroadWorksMobileIdentity getDuplicateMobileIdentity(String number) throws XsiException, NullPointerException
  {
    CallController callController = CallController.getInstance();
    CallSettingsData callSettingsData = callController.getCachedCallSettingsData();
    // Guarded by the same cached feature 208 check as getDuplicateBWMData; a null cache means no
    // request is made.
    if ((callSettingsData != null) && (callSettingsData.isFeatureSupported(208)))
    {
      XsiRequestManager xsiRequestManager = callController.getXsiRequestManager();
      // The identities list is iterated directly, so a null list would throw the declared
      // NullPointerException instead of returning null.
      ArrayList<BroadWorksMobileIdentity> identities = xsiRequestManager.getBroadWorksMobilityMobileIdentitiesRequest();
      // return the first identity with a matching number
      for (BroadWorksMobileIdentity identity : identities)
      {
        // The first identity in list order whose number matches is returned, and later matches are
        // ignored.
        if (StringUtils.isPhoneMatch(identity.getMobileNumber(), number))
        {
          return identity;
        }
      }
    }
    return null;
  }

  /**
   * Finds the BroadWorks Anywhere location whose number matches the given number
   * 
   * @param number
   * @return The BWA location with a matching number, null if there is none
   */
  public static BroadWorksAnywhereLocData getDuplicateBWALocation(String number) throws XsiException
  {
    CallController callController = CallController.getInstance();
    CallSettingsData callSettingsData = callController.getCachedCallSettingsData();
    // Anywhere lookups depend on feature 207 in the cached call settings; without it the method
    // returns null.
    if ((callSettingsData != null) && (callSettingsData.isFeatureSupported(207)))
    {
      XsiRequestManager xsiRequestManager = callController.getXsiRequestManager();
      BroadWorksAnywhereData dataSet = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
      // check for a matching number
      if (dataSet != null)
      {
        // Locations are scanned in the order the server returned them, and the first match is
        // returned even if several locations share the number.
        for (BroadWorksAnywhereLocData locationData : dataSet.getLocations())
        {
          PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
          PhoneNumberUtil.MatchType res = phoneUtils.isNumberMatch(number, locationData.getTelephoneNumber());
          boolean isMatch = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(res) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(res));
          if (isMatch)
          {
            return locationData;
          }
        }
      }
    }
    return null;
  }

  /**
   * Finds the Remote Office data whose forward number matches the given number
   * 
   * @param number
   * @return The RO data set with a matching number, null if there is none
   */
  public static CallForwardData getDuplicateROLocation(String number) throws XsiException
  {
    CallController callController = CallController.getInstance();
    CallSettingsData callSettingsData = callController.getCachedCallSettingsData();
    // Remote Office lookups depend on feature 205, the same code used for the forward request and
    // the later put in handleBWServices.
    if ((callSettingsData != null) && (callSettingsData.isFeatureSupported(205)))
    {
      XsiRequestManager xsiRequestManager = callController.getXsiRequestManager();
      CallForwardData dataSet = xsiRequestManager.getCallForwardServicesRequest(205);
      // check for a matching number
      if (dataSet != null)
      {
        String roNumber = dataSet.getForwardNumber();
        // An empty forward number is treated as no Remote Office location, so the method returns
        // null without calling the matcher.
        if (!TextUtils.isEmpty(roNumber))
        {
          PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
          PhoneNumberUtil.MatchType res = phoneUtils.isNumberMatch(number, roNumber);
          boolean isMatch = (!PhoneNumberUtil.MatchType.NO_MATCH.equals(res) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(res));
          // Only a forward number that matches the given number returns the data set; any other
          // configured number returns null.
          if (isMatch)
          {
            return dataSet;
          }
        }
      }
    }
    return null;
  }
}
