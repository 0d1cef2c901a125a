/*
 * Keeps a local address table in step with the device phonebook and asks the server which of those
 * contacts already use the service. getContacts reads each contact's first mobile number and
 * passes it through the phone number filter. It inserts new numbers with their MD5 hash and
 * deletes numbers gone from the phonebook, using a preference map as the record of numbers already
 * stored. getPhoneSearchList refreshes that table and posts the hashes of contacts not yet marked
 * installed. It then hands the server's installed list to getNotInstalledUser, which marks those
 * rows and returns the remaining contacts to the listener.
 */
package com.evraren.internal.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.NumFilter.PhoneNumberFilter;
import com.evraren.internal.friends.NumFilter.PhoneNumberFilterManager;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selvas Contacts
 */
public class SelvasContacts {

    private String TAG = "SelvasContatcs";
    /**
     * Created lazily on the first getInstance call; every caller then shares this one instance and
     * its database helper.
     */
    private static SelvasContacts sInstance = null;

    /**
     * Reset to false at the start of getContacts and set to true only when a pass reaches its end,
     * so a pass that throws leaves it false.
     */
    private boolean mIsDoneReadContact = false;
    private AddressDbOpenHelper mAddressDbOpenHelper;

    private SelvasContacts() {
        mAddressDbOpenHelper = AddressDbOpenHelper.getInstance();
    }

    /**
     * get SelvasContacts instance.
     */
    public static SelvasContacts getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasContacts();
        }
        return sInstance;
    }

    /**
     * Synchronized so that two passes cannot interleave their reads and rewrites of the preference
     * cache and the address table. Returns true once the pass completes; failures surface as
     * exceptions instead.
     */
    public synchronized boolean getContacts() throws Exception {

        long startTime = System.currentTimeMillis();

        PhoneNumberFilter phoneNumberFilter = PhoneNumberFilterManager.getPhoneNumberFilter();
        Context context = InternalContext.getInstance().getApplicationContext();
        mIsDoneReadContact = false;

        SharedPreferences mFriendsContactPref = context.getSharedPreferences("contactDB", Context.MODE_PRIVATE);
        // Maps each filtered phone number to a flag. Every stored value is false after a pass, so
        // during a pass false means not seen yet and true means seen in this pass.
        HashMap<String, Boolean> mPhonebookDBHash = (HashMap<String, Boolean>) mFriendsContactPref.getAll();

        mAddressDbOpenHelper = AddressDbOpenHelper.getInstance();
        mAddressDbOpenHelper.open();

        // return columns
        Uri NameUri = ContactsContract.Contacts.CONTENT_URI;
        String[] NameProjection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
        String NameSortOrder = ContactsContract.Contacts.DISPLAY_NAME;
        // Contacts come back ordered by display name, and each one costs a second query for its
        // phone rows.
        Cursor NameCursor = context.getContentResolver().query(NameUri, NameProjection, null, null, NameSortOrder);

        Uri PhoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String PhoneSortOrder = ContactsContract.CommonDataKinds.Phone.NUMBER;

        ArrayList<String> userNameList = new ArrayList<String>();
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> hashPhoneNumberList = new ArrayList<String>();
        ArrayList<String> contactsIdList = new ArrayList<String>();

        int count = 0;
        if (NameCursor.moveToFirst()) {

            do {
                count++;
                // A HAS_PHONE_NUMBER of 0 means the contact has no numbers, so it is skipped
                // before the phone query runs.
                int HasPhoneNumber = NameCursor.getInt(NameCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String searchId = NameCursor.getString(NameCursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = NameCursor.getString(NameCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (HasPhoneNumber == 0) {
                    continue;
                }

                // return columns
                String[] PhoneProjection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
                // filter
                String PhoneSelection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                // The contact id is bound as the single selection argument. The type filter keeps
                // mobile numbers only.
                String[] PhoneSelectionArgs = {searchId};

                Cursor PhoneCursor = context.getContentResolver().query(PhoneUri, PhoneProjection, PhoneSelection, PhoneSelectionArgs, PhoneSortOrder);
                // Only the first row is used, which is the smallest number under the NUMBER sort
                // order; any other mobile numbers of the same contact are ignored.
                if (PhoneCursor != null && PhoneCursor.moveToFirst()) {
                    String phone_num = PhoneCursor.getString(PhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // The filter returns null for numbers it rejects, and those contacts are
                    // skipped entirely.
                    phone_num = phoneNumberFilter.getValidPhoneNumber(phone_num);

                    if (phone_num == null) {
                        PhoneCursor.close();
                        continue;
                    }

                    // check if the phone number is already inserted
                    if (!mPhonebookDBHash.containsKey(phone_num)) {
                        userNameList.add(name);
                        phoneNumberList.add(phone_num);

                        // The server only ever receives this hash, never the plain number.
                        String hashPhoneNumber = Util.getMD5HashValue(phone_num);
                        hashPhoneNumberList.add(hashPhoneNumber);
                        contactsIdList.add(searchId);

                        mPhonebookDBHash.put(phone_num, true);
                    } else {
                        mPhonebookDBHash.put(phone_num, true);
                    }
                }
                PhoneCursor.close();

            } while (NameCursor.moveToNext());
        }

        // bulk insert user list
        mAddressDbOpenHelper.insertColumn(userNameList, phoneNumberList, hashPhoneNumberList, contactsIdList);
        NameCursor.close();

        // delete no more existing phone numbers in phonebook from the cache.
        SharedPreferences.Editor keyValuesEditor = mFriendsContactPref.edit();
        // The whole cache is cleared and rebuilt from the map, so numbers not seen in this pass
        // drop out of it.
        keyValuesEditor.clear();
        Iterator iter = mPhonebookDBHash.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            // Example: a cache of {A:false, B:false}, a pass that sees A plus a new C gives
            // {A:true, B:false, C:true}. B's row is deleted, and the cache is saved as {A:false,
            // C:false}.
            if ((boolean) entry.getValue() == true) {
                keyValuesEditor.putBoolean(key, false);
            } else {
                mAddressDbOpenHelper.deleteColumn(key);
            }
        }
        // apply() commits the edits to memory at once and writes them to disk in the background.
        keyValuesEditor.apply();

        mIsDoneReadContact = true;

        SelvasLog.d(TAG, "getContacts count : " + count + ", elapsedTime : " + (System.currentTimeMillis() - startTime));
        
        return mIsDoneReadContact;
    }

    public boolean isDoneReadContact() {
        SelvasLog.d(TAG, "isDoneReadContact : " + mIsDoneReadContact);
        return mIsDoneReadContact;
    }

    /**
     * Refreshes the table first, then gathers the hashes of every contact not yet marked installed
     * into a JSON array of strings.
     */
    private JSONArray getPhoneSearchList() {

        long startTime = System.currentTimeMillis();

        try {
            // An exception from the refresh is only printed; the table is still read in whatever
            // state it was left.
            getContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor cursor = mAddressDbOpenHelper.getNotInstalledContactList();
        JSONArray hashPhoneNumbers = new JSONArray();
        int count = 0;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                count++;
                String hashPhoneNumber = cursor.getString(cursor.getColumnIndex("hash_phone_number"));
                hashPhoneNumbers.put(hashPhoneNumber);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        SelvasLog.d(TAG, "hashPhoneNumbers : " + hashPhoneNumbers);
        SelvasLog.d(TAG, "getPhoneSearchList count : " + count + ", elapsedTime : " + (System.currentTimeMillis() - startTime));

        return hashPhoneNumbers;
    }

    /**
     * Reports to the listener, through onSuccess or onError, either the contacts that are not
     * installed or an error.
     */
    public void getPhoneSearchList(final Selvas.SelvasResponseListener listener) {

        long startTime = System.currentTimeMillis();

        // get phone numbers of users who didn't install selvas.
        JSONArray notInstalledHashPhoneNumbers = getPhoneSearchList();

        // With nothing to search, success is reported at once with code 1000 and an empty result,
        // and no request is sent.
        if (notInstalledHashPhoneNumbers == null || notInstalledHashPhoneNumbers.length() < 1) {
            // There is no Contacts to search for
            JSONObject result = new JSONObject();
            try {
                result.put("result", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.onSuccess(200, 1000, result);
            return;
        }

        JSONObject searchParam = new JSONObject();
        JSONObject searchArgs = new JSONObject();
        try {

            searchArgs.put("hash_phone_number", notInstalledHashPhoneNumbers);
            // Request shape: object is the phone search API path, method is POST, and argument
            // carries the hash_phone_number array.
            searchParam.put("object", Constants.ApiURL.FRIENDS_EX_PHONE_SEARCH);
            searchParam.put("method", "POST");
            searchParam.put("argument", searchArgs);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestHandler.getInstance().request(searchParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                try {
                    // A non-200 HTTP status is passed on as both codes, with no body.
                    if (status != 200) {
                        listener.onError(status, status, null);
                    } else {
                        JSONObject responseJson = new JSONObject(response);
                        // optInt yields 0 when the field is absent, so a reply with no error field
                        // takes the error branch.
                        int error = responseJson.optInt("error");

                        // 1000 is the success code, the same one used for the empty case above.
                        if (error == 1000) {
                            JSONArray hashPhoneNumbers = responseJson.optJSONArray("result");

                            // A success code without a result array is still reported as an error,
                            // with the error field stripped from the body handed back.
                            if (hashPhoneNumbers == null) {
                                responseJson.remove("error");
                                listener.onError(status, error, responseJson);

                            } else {
                                int length = hashPhoneNumbers.length();
                                ArrayList<String> hashPhoneNumbersList = new ArrayList<String>();

                                for (int i = 0; i < length; i++) {
                                    // Each element is expected to be an object carrying
                                    // hash_phone_number; optString gives an empty string when that
                                    // key is absent.
                                    JSONObject item = hashPhoneNumbers.optJSONObject(i);
                                    String hashPhoneNumber = item.optString("hash_phone_number");
                                    hashPhoneNumbersList.add(hashPhoneNumber);
                                }

                                JSONArray notInstalledUserList = getNotInstalledUser(hashPhoneNumbersList);
                                JSONObject result = new JSONObject();
                                result.put("result", notInstalledUserList);

                                SelvasLog.d(TAG, "getPhoneSearchList elapsedTime : " + (System.currentTimeMillis() - startTime));
                                listener.onSuccess(status, error, result);
                            }
                        } else { // Error
                            responseJson.remove("error");
                            listener.onError(status, error, responseJson);
                        }
                    }
                } catch (JSONException e) {
                    // Invalid response JSON, or a failure building the result, is reported as an
                    // error with the HTTP status as both codes.
                    e.printStackTrace();
                    listener.onError(status, status, null);
                }
            }
        });
    }

    /**
     * Takes the hashes the server reported as installed, marks those rows in the address table,
     * and then reads back every row still not installed. Each row becomes an object with name,
     * phone_number and an empty email.
     */
    public JSONArray getNotInstalledUser(ArrayList<String> installedPhoneNumberList) {

        long startTime = System.currentTimeMillis();

        // update for all users in AddressDBHelper using installed user list received from server.
        mAddressDbOpenHelper.updateInstalledUser(installedPhoneNumberList);

        // get list of users who didn't install selvas from AddressDBHelper.
        Cursor cursor = mAddressDbOpenHelper.getNotInstalledContactList();
        JSONArray notInstalledUsers = new JSONArray();

        if (cursor != null && cursor.moveToFirst()) {
            do {

                String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));

                JSONObject notInstalledUser = new JSONObject();

                try {
                    notInstalledUser.put("name", userName);
                    notInstalledUser.put("phone_number", phoneNumber);
                    // The address table stores no email, so the field is always an empty string.
                    notInstalledUser.put("email", "");
                } catch (JSONException e) {

                }

                notInstalledUsers.put(notInstalledUser);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        SelvasLog.d(TAG, "getNotInstalledUser elapsedTime : " + (System.currentTimeMillis() - startTime));
        return notInstalledUsers;
    }

}
