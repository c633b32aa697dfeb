/*
 * Drives the drawer's Reports entries from a signed-in dashboard into ReportPage and
 * traval_report, and checks what each screen shows, reloads and prints. A Robolectric shadow of
 * PrintManager records the name of the last print job in a static field, which dashboard() clears.
 * tapReport, page and row form the usual path: tap a child of group 7, build the screen from the
 * captured intent, wait for its adapter, then read a table row as text. The expected figures in
 * TODAY and NONE belong to the first seeded vehicle.
 */
package com.dalteria.securetrackweb;

import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ReportPageTest.Printer.class)
public class ReportPageTest extends AppTest {
    /**
     * TITLES, TODAY and NONE are indexed by the position of the child in the Reports group, 0 to
     * 5, which is the order the first test taps them in.
     */
    static final String[] TITLES = {"KM Summary", "Idle Time Summary", "Run Time Summary", "Engine Idle Hours", "Stop Count", "Overspeed Count"};
    // KA01 AB 1234's figures of its seed track (all of it today), and of a day without one
    static final String[] TODAY = {"483", "02H 57M", "08H 33M", "01H 24M", "3", "3"};
    static final String[] NONE = {"0", "00H 00M", "00H 00M", "00H 00M", "0", "0"};

    /** The print service: keeps the last job it is handed. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static so the test can read it after the activity prints; only the latest name is kept,
         * so it is reset before each screen is built.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            // The tests only check the job name, so no print job object is returned.
            return null;
        }
    }

    static DashboardTabs dashboard() {
        signIn(USER, PASS);
        // Clearing the last job means a print assertion cannot pass on a job left over from an
        // earlier screen.
        Printer.job = null;
        return Robolectric.buildActivity(DashboardTabs.class).setup().get();
    }

    /** Taps a child of the drawer's Reports group and returns the intent it starts. */
    static Intent tapReport(DashboardTabs dash, int child) {
        ExpandableListView drawer = dash.findViewById(R.id.dashboard_drawer);
        // Children of a collapsed group have no flat list position, so group 7 is expanded before
        // its child's position is looked up.
        drawer.expandGroup(7);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(7, child)), child);
        // Advances the main looper by 200 ms so posted or delayed click handling has run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(dash).getNextStartedActivity();
    }

    static ReportPage page(Intent intent) {
        ReportPage page = Robolectric.buildActivity(ReportPage.class, intent).setup().get();
        // The adapter is set asynchronously, so the test waits for it and then drains the main
        // looper so rows get laid out.
        await(() -> page.adapter != null);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** A table row as the user reads it: name, total, then its day cells, scrolled through one by one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String row(ReportPage page, int position) {
        // findViewByPosition returns only rows that are laid out, so this reads rows near the top
        // of the list.
        View row = page.recyclerView.getLayoutManager().findViewByPosition(position);
        RecyclerView days = row.findViewById(R.id.innerlist);
        RecyclerView.Adapter cells = days.getAdapter();
        StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.vehiclename)).getText() + " | " + ((TextView) row.findViewById(R.id.total)).getText());
        for (int d = 0; d < cells.getItemCount(); d++) {
            // Each day cell is bound into a fresh view holder instead of being read from the inner
            // list's children, so cells scrolled out of view are read as well.
            RecyclerView.ViewHolder cell = cells.createViewHolder(days, 0);
            cells.bindViewHolder(cell, d);
            s.append(" | ").append(((TextView) cell.itemView).getText());
        }
        return s.toString();
    }

    @Test
    public void eachSummaryShowsTheMonthWithTodaysFigures() {
        DashboardTabs dash = dashboard();
        LocalDate today = LocalDate.now();
        StringBuilder head = new StringBuilder("Vehicle No. | Total");
        // Columns past the month's end show a dash; in a 30-day month, column 31 reads "-".
        for (int d = 1; d <= 31; d++) head.append(" | ").append(d <= today.lengthOfMonth() ? d : "-");
        for (int m = 0; m < 6; m++) {
            ReportPage page = page(tapReport(dash, m));
            assertEquals(TITLES[m], page.getTitle());
            assertEquals(head.toString(), row(page, 0));
            StringBuilder first = new StringBuilder("KA01 AB 1234 | " + TODAY[m]);
            // Days before today show the empty-day figures, today shows the seed track's figures,
            // and later days show a dash. On the 3rd of a month, the KM row reads total 483, then
            // 0, 0, 483, and a dash for days 4 to 31.
            for (int d = 1; d <= 31; d++) first.append(" | ").append(d < today.getDayOfMonth() ? NONE[m] : d == today.getDayOfMonth() ? TODAY[m] : "-");
            assertEquals(first.toString(), row(page, 1));
        }
    }

    @Test
    public void aReloadsRowsReachTheListOnTheScreensThread() throws Exception {
        ReportPage page = page(tapReport(dashboard(), 0));
        int shown = page.recyclerView.getAdapter().getItemCount();
        // Hands the page a reply that holds only the header row, so once it is applied the list
        // shrinks to one item.
        page.processFinish("[{\"c1\":\"Vehicle No.\",\"c33\":\"Total\"}]", "", new java.util.HashMap<>(java.util.Map.of("mode", "km")));
        Thread.sleep(500); // the reply is parsed off the screen's thread
        // Right after the sleep the old count is still shown; the await then waits for the
        // single-row list to be applied on the main thread.
        assertEquals(shown, page.recyclerView.getAdapter().getItemCount());
        await(() -> page.recyclerView.getAdapter().getItemCount() == 1);
    }

    @Test
    public void printHandsTheTableToThePrintService() {
        ReportPage page = page(tapReport(dashboard(), 0));
        shadowOf(page).clickMenuItem(R.id.action_print);
        // The print menu item must reach the print service under the job name Report.pdf, and no
        // toast may appear.
        assertEquals("Report.pdf", Printer.job);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void travelReportShowsTheAccountsPageAndRefreshesAndPrints() throws Exception {
        traval_report report = Robolectric.buildActivity(traval_report.class, tapReport(dashboard(), 6)).setup().get();
        WebView web = report.webView;
        String url = shadowOf(web).getLastLoadedUrl();
        // The first load carries the signed-in account's name and password as query parameters.
        assertEquals("https://report-host.example/mobile_session.php?username=demo&password=demo123", url);
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page served for that URL must contain the report title and two of the seeded
            // vehicles.
            assertTrue(page.contains("Travel Report") && page.contains("KA01 AB 1234") && page.contains("JCB 3DX 07"));
        }
        web.loadUrl("about:blank"); // a link followed inside the page
        // Refresh must return to the original session URL, not reload the page the web view has
        // moved on to.
        shadowOf(report).clickMenuItem(R.id.action_refresh_report);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(report).clickMenuItem(R.id.action_print);
        assertEquals("Secure Track Document", Printer.job);

        // a password with characters that mean something in a URL reaches the page whole
        Intent open = tapReport(dashboard(), 6);
        // The password changes after the intent is captured and before the screen is built, so the
        // screen reads it at creation. The characters &, # and + must come back unchanged when the
        // loaded URL is parsed as a Uri.
        signIn(USER, "de&mo#1+");
        report = Robolectric.buildActivity(traval_report.class, open).setup().get();
        assertEquals("de&mo#1+", android.net.Uri.parse(shadowOf(report.webView).getLastLoadedUrl()).getQueryParameter("password"));
    }
}
