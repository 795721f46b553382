/*
 * Shared behaviour for the app's drawer-based screens. onCreate loads the saved user and language
 * and may lock the screen to portrait. initBaseActivity, called once the layout holds the drawer
 * views, wires a toggle that shifts the main content as either drawer slides. Handlers taking a
 * View open drawers, switch language by restarting the activity, and open the profile, device, map
 * or web screens. Logout posts to the server while local data is cleared and the login screen
 * opens at once. apiLoadAllDevice saves the fetched devices and then refreshes a DeviceActivity or
 * MapsActivity subclass.
 */
package vn.m1s.mkid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.activity.DeviceActivity;
import vn.m1s.mkid.activity.MapsActivity;
import vn.m1s.mkid.activity.ProfileActivity;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.fragment.MenuFragment;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.login.LoginActivity;
import vn.m1s.mkid.model.DeviceGps;
import vn.m1s.mkid.model.DeviceInfo;
import vn.m1s.mkid.model.UserInfo;
import vn.m1s.mkid.web.WebActivity;

public class BaseFragmentActivity extends FragmentActivity   implements MenuFragment.OnMenuFragmentInteractionListener
{
    protected MenuFragment menuFragment;

    private ActionBarDrawerToggle actionBarDrawerToggle;

    protected DrawerLayout drawerLayout;

    /**
     * The right drawer view, looked up in initBaseActivity; onDrawerSlide compares against it to
     * tell which side is moving.
     */
    protected View rightFragment;

    private ImageView btnRightMenu;

    protected MkidPreference mkidPreference;
    /**
     * Loaded from preferences in onCreate; clearLoginData replaces it with an empty UserInfo on
     * logout.
     */
    public UserInfo userInfo;
    protected MkidApplication mkidApplication;
    protected void onCreate(Bundle savedInstanceState)
    {
        // The saved locale is applied here, so resources resolved after this point use the stored
        // language rather than the device default.
        super.onCreate(savedInstanceState);
        mkidApplication = (MkidApplication) getApplicationContext();
        mkidPreference = new MkidPreference(this);
        userInfo = mkidPreference.getUserInfo();
        Locale locale = mkidPreference.loadLanguage();
        mkidApplication.applyLocaleLanguage(this, locale);
        // The flag is read from resources, so whether portrait is forced depends on which resource
        // set matches the current configuration.
        if(getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Must run after the layout is inflated, because every lookup here uses findViewById or the
     * fragment manager. If the layout has no drawerLayout, no toggle is created and the drawer
     * handlers below do nothing.
     */
    protected void initBaseActivity()
    {
        menuFragment = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_left);
        rightFragment = findViewById(R.id.navigation_drawer_right);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        btnRightMenu = (ImageView) findViewById(R.id.btnRightMenu);
        if (drawerLayout != null)
        {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout , null,
                                                              R.string.app_name, R.string.app_name)
            {
                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    mkidApplication.hideSoftKeyboard(BaseFragmentActivity.this);
                    // The icon changes only when the left drawer is not open, so in practice it
                    // tracks the right drawer; closing the right drawer shows moveicon_out.
                    if(!drawerLayout.isDrawerOpen(Gravity.LEFT) && btnRightMenu != null)
                    {
                        btnRightMenu.setImageResource(R.drawable.moveicon_out);
                    }
                    if (menuFragment.isAdded())
                    {
                    supportInvalidateOptionsMenu();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                    mkidApplication.hideSoftKeyboard(BaseFragmentActivity.this);
                    // When the left drawer opens, it is open at this point and the icon is left
                    // alone; only opening the right drawer switches to moveicon_in.
                    if(!drawerLayout.isDrawerOpen(Gravity.LEFT) && btnRightMenu != null)
                    {
                        btnRightMenu.setImageResource(R.drawable.moveicon_in);
                    }
                    if (menuFragment.isAdded())
                    {
                        supportInvalidateOptionsMenu();
                    }
                }


                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // The content moves by the drawer's visible width so it slides along with the
                    // drawer instead of being covered. For a 300px right drawer at offset 0.5, x
                    // becomes -150; for the left drawer, +150.
                    RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.frameLayout);
                    //Check If is start or end
                    if(drawerView.equals(rightFragment))
                    {
                        frameLayout.setX((-1) * slideOffset * drawerView.getWidth());
                    }
                    else
                    {
                        frameLayout.setX(slideOffset * drawerView.getWidth());
                    }
                }

            };
            // This registers the toggle as the drawer's only listener, so the overrides above are
            // what react to drawer events.
            drawerLayout.setDrawerListener(actionBarDrawerToggle);
        }
    }

    public void onBackClick(View v)
    {
        finish();
    }

    public void onMenuClick(View view)
    {
        if(drawerLayout!=null)
        {
            // Taking focus away from any text field before hiding the keyboard lets it close
            // cleanly before the drawer opens.
            view.requestFocus();
            mkidApplication.hideSoftKeyboard(this);
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }


    public void onRightPanelClick(View view)
    {
        if(drawerLayout!=null)
        {
            // View may be null here, unlike in onMenuClick, so this can also be called from code
            // without a clicked view.
            if(view!=null)
            {
                view.requestFocus();
            }
            mkidApplication.hideSoftKeyboard(this);
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Dong tat ca cac drawer
     */
    public void closeAllDrawer()
    {
        if(drawerLayout!=null)
        {
            drawerLayout.closeDrawers();
        }
    }

    public void onLogoutClick(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.dialog_title_confirm))
                .setMessage(getResources().getString(R.string.label_confirm_logout))
                .setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Closes the drawers, sends the logout request and clears local data, and then
                // stores that the right menu should not be shown on the next launch.
                drawerLayout.closeDrawers();
                apiLogout();
                mkidPreference.storeShowRightMenu(false);
            }
        })
        .setNegativeButton(getResources().getString(R.string.NO), null);
       Dialog dialogConfirm =  builder.create();
        dialogConfirm.show();
    }
    public void onEditProfileClick(View view)
    {
        drawerLayout.closeDrawers();
        // Skipped when already on the profile screen, so a repeat tap does not stack a second
        // copy.
        if(!(this instanceof ProfileActivity))
        {
            // Only start if current activity is not profile activity
            Intent intent =new Intent(this,ProfileActivity.class);
            // CLEAR_TOP reuses a ProfileActivity already in the task and finishes the activities
            // above it; together with NO_ANIMATION and overridePendingTransition(0, 0), the switch
            // happens without a transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * dong menu edit trong menu right panel
     */
    public void onCollapseProfileMenu(View view)
    {
        if(menuFragment!=null)
        {
            menuFragment.onCollapseProfileMenu(view);
        }

    }
    public void onSelectLanguageGlobal(View view)
    {
        drawerLayout.closeDrawers();
        // Restarting with the same intent and then finishing recreates the screen, so its layouts
        // are inflated again in the new language. The two language handlers differ only in the
        // locale they apply.
        mkidApplication.applyLocaleLanguage(this, Locale.ENGLISH);
        Intent intent = getIntent();
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
    public void onSelectLanguageVietnam(View view)
    {
        drawerLayout.closeDrawers();
        mkidApplication.applyLocaleLanguage(this, new Locale("vi","VN"));
        Intent intent = getIntent();
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
    public void onCollapseLanguageMenu(View view)
    {
        if(menuFragment!=null)
        {
            menuFragment.onCollapseLanguageMenu(view);
        }
    }
    public void onCollapseCateloryMenu(View view)
    {
        if(menuFragment!=null)
        {
            menuFragment.onCollapseCategoryMenu(view);
        }
    }

    /**
     * The three web menu handlers open WebActivity with a link constant and a localized title
     * under the extras EXTRA_LINK and EXTRA_HEADER.
     */
    public void onMenuProductClick(View view)
    {
        drawerLayout.closeDrawers();
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("EXTRA_LINK",ApiDefine.WEB_PRODUCT);
        intent.putExtra("EXTRA_HEADER",getResources().getString(R.string.menu_product));
        startActivity(intent);
    }
    public void onMenuContactClick(View view)
    {
        drawerLayout.closeDrawers();
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("EXTRA_LINK",ApiDefine.WEB_CONTACT);
        intent.putExtra("EXTRA_HEADER",getResources().getString(R.string.menu_contact));
        startActivity(intent);
    }

    public void onMenuGuidelineClick(View view)
    {
        drawerLayout.closeDrawers();
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("EXTRA_LINK",ApiDefine.WEB_GUIDELINE);
        intent.putExtra("EXTRA_HEADER",getResources().getString(R.string.menu_guideline));
        startActivity(intent);
    }
    public void onManageClick(View view)
    {
        drawerLayout.closeDrawers();
        // Navigation is delegated to the application only when this screen is not already the
        // target.
        if(!(this instanceof DeviceActivity))
        {
            mkidApplication.gotoDeviceScreen(this);
        }

    }

    public void onMapClick(View view)
    {
        drawerLayout.closeDrawers();
        if(!(this instanceof MapsActivity))
        {
            mkidApplication.gotoMapScreen(this);
        }
    }

    /**
     * Wipes stored devices, the saved user and the application's in-memory GPS list, so the next
     * login starts from an empty state.
     */
    private void clearLoginData()
    {
        MkidDatabase mkidDatabase = new MkidDatabase(this);
        mkidDatabase.deleteAllDevice();
        userInfo = new UserInfo();
        mkidPreference.saveUserInfo(userInfo);
        mkidApplication.listDeviceGps =new ArrayList<>();
    }

    /**
     * Thuc hien logout
     */
    private void apiLogout()
    {
        // create client
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);

        // Set header
        client.addHeader("Cookie",
                "PLAY_LANG="
                        + (getResources().getConfiguration().locale.getLanguage()
                        .equals("en") ? "uk" : "vi") + ";"+  mkidPreference.getLoginCookie()
        );

        // Dat params
        RequestParams params = new RequestParams();
        // The push token goes with the request so the server can identify this device's token when
        // the user logs out.
        params.put("PushtokenID",mkidPreference.getPushToken());

        // Goi api
        client.post(ApiDefine.API_LOGOUT, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response" , response.toString());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });

        try
        {
            // Clearing runs before LoginActivity is started so the login screen reads empty data;
            // any exception is printed and does not stop the flow.
            clearLoginData();
            // Chuyen ve login
            Intent intent = new Intent(this,LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Api load all device
     */
    protected void apiLoadAllDevice()
    {
        // create client
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);

        client.addHeader("Cookie",
                         "PLAY_LANG="
                                 + (getResources().getConfiguration().locale.getLanguage()
                                                                            .equals("en") ? "uk" : "vi") + ";"+  mkidPreference.getLoginCookie()
        );

        // Goi api
        client.post(ApiDefine.API_LIST_DEVICE, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response" , response.toString());

                try
                {
                    // Check xem co thanh cong khong
                    int status = response.getInt("status");
                    // A list is parsed and saved only when the response status equals
                    // ApiDefine.SUCCESS; other statuses are ignored without any UI change.
                    if(status == ApiDefine.SUCCESS)
                    {
                        try
                        {
                            JSONArray arr = response.getJSONArray("data");
                            List<DeviceInfo> listDeviceInfo = new ArrayList<>();
                            for(int index = 0;index < arr.length();index++)
                            {
                                JSONObject obj = arr.getJSONObject(index);
                                DeviceInfo deviceInfo = new DeviceInfo();
                                deviceInfo.parseResponse(obj);
                                listDeviceInfo.add(deviceInfo);
                            }

                            // Lưu list device vào database
                            MkidDatabase mkidDatabase = new MkidDatabase(BaseFragmentActivity.this);
                            // The whole list is built before it is saved, so an item that fails to
                            // parse throws to the catch below and nothing from this response is
                            // saved.
                            mkidDatabase.saveListDevice(listDeviceInfo);

                            // After saving, only a DeviceActivity or MapsActivity subclass is
                            // refreshed, and only if it is not finishing, because the response can
                            // arrive after the user has left the screen.
                            if(BaseFragmentActivity.this instanceof DeviceActivity)
                            {
                              DeviceActivity activity  = (DeviceActivity)BaseFragmentActivity.this;
                               if(!activity.isFinishing())
                               {
                                   activity.refreshTable();
                               }
                            }
                            else if(BaseFragmentActivity.this instanceof MapsActivity)
                            {
                                MapsActivity activity = (MapsActivity) BaseFragmentActivity.this;
                                if(!activity.isFinishing())
                                {
                                    activity.updateCheckProtocol3();
                                }
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Returns the first geocoder result as its address lines joined by ", " followed by the
     * country name. For example, lines "12 Street" and "District 1" with country "Vietnam" give
     * "12 Street, District 1, Vietnam". Any exception is caught and leaves the empty string, and
     * so does a null result.
     */
    protected String getCompleteAddressString(double latitude, double longitude)
    {
        String strAdd = "";
        Locale current = getResources().getConfiguration().locale;
        // The geocoder uses the app's current locale so the address is returned in the selected
        // language.
        Geocoder geocoder = new Geocoder(this, current);
        try
        {
            // This call can block on network access, and callers run it on their own thread.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null)
            {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++)
                {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(", ");
                }
                strReturnedAddress.append(returnedAddress.getCountryName());
                strAdd = strReturnedAddress.toString();
                Log.i("Address",strAdd);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return strAdd;
    }

    /**
     * Load địa chỉ
     */
    protected void detectAddressAndDisplay(TextView txtAddress , DeviceGps deviceGps)
    {
        try
        {
            // The address stored on deviceGps acts as a cache: the geocoder runs only when it is
            // empty, and its result is written back so later calls for the same object reuse it.
            if(!StringUtils.isEmptyString(deviceGps.getAddress()))
            {
                txtAddress.setText(deviceGps.getAddress());
            }
            else
            {
                String address = getCompleteAddressString(deviceGps.getCurrentLat(),deviceGps.getCurrentLon());
                deviceGps.setAddress(address);
                txtAddress.setText(deviceGps.getAddress());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
