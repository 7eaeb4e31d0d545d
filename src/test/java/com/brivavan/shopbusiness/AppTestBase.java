package com.brivavan.shopbusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.brivavan.shopbusiness.common.MyCommon;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShopServer;

/** Runs each test against the stand-in server, as the app is joined after sign-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ShopServer server;
    static final String U001 = "{\"user\":{\"userCode\":\"U001\",\"name\":\"张三\",\"phone\":\"13800000001\"},"
            + "\"userAppInfo\":{\"appOs\":\"other\",\"regId\":\"\"},\"ERPUser\":{\"Userid\":\"1001\"}}";
    Application app;

    @Before
    public void startServer() throws Exception {
        // Static, so one server on a free port (port 0) serves every test in the run.
        if (server == null) {
            server = ShopServer.start(0, new File("stubs/server/data.json"), new File("stubs/server/files"));
        }
        // The API and image hosts point at the local server before any screen makes a request.
        MyCommon.getApiHost = server.url();
        MyCommon.getImgHost = server.url();
        app = RuntimeEnvironment.getApplication();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // These static tags outlive a test, so they are reset to keep one test's download state
        // from reaching the next.
        BaseTabNewActivity.tag_for_downloading = "";
        BaseTabActivity.tag_for_downloading = "";
        // FileProvider keeps each authority's roots in a static cache, and each test has its own files folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    void signIn(String dataStr) {
        // Stores the login JSON where the launcher, the Mine tab and the push service read it.
        MyCommon.set_sp(app, "FrontUser", "data_str", dataStr);
    }

    /** Runs the main looper until the condition holds (replies arrive on it), at most 10 s. */
    static void waitFor(BooleanSupplier done) {
        // 500 rounds of 20 ms give the 10 s limit; each round idles first, because replies are
        // posted to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets replies that are not awaited arrive. */
    static void settle() {
        // 25 rounds of 20 ms, about half a second, with no condition to end early.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the app started last, after checking its class. */
    <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so calls check the started
        // activities in order; with none left this fails on the null intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the app to start an activity with this action, passing over others. */
    Intent awaitStarted(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started intent, so those passed over are also gone for a later next().
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The list's own adapter, under PullToRefresh's header and footer. */
    static android.widget.ListAdapter rows(PullToRefreshListView list) {
        // PullToRefresh wraps the adapter to add header and footer views; the wrapped one counts
        // only the data rows.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /** A row as the list draws it. */
    static View row(PullToRefreshListView list, int position) {
        return rows(list).getView(position, null, list.getRefreshableView());
    }

    static void pullUp(PullToRefreshListView list) {
        // Calls the library's private listener directly to load the next page without a drag; the
        // field name must match the library.
        PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
        listener.onPullUpToRefresh(list);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text under view that is shown, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }
}
