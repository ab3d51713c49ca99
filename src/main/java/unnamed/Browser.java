package unnamed;

import java.util.Hashtable;

/**
 * Single active browser session; open() replaces the static instance and destroy() clears it.
 */
public final class Browser {
    private BrowserScreen display = null;

    private static Browser instance = null;

    private static String mainPage;
    private static String mainPageParams;

    public BrowserHost session = null;
    private LoaderThread loaderThread = null;

    public boolean loading = false;
    private Hashtable settings = null;
    private ImageBatchLoader history;

    /**
     * This flag signals that after loading, we must remove one page from
     * history stack.
     */
    public boolean reloadPending = false;

    private static boolean useTunneling = false;
    private static DataReader tunnel;

    private Browser(Hashtable browserSettings) {
        this.settings = browserSettings;
    }

    public static Browser open(BrowserHost form) {

        System.gc();

        instance = new Browser(form.getStrings());
        instance.session = form;

        instance.display = new BrowserScreen(form.getDisplay());

        mainPage = (String) form.getStrings().get("mainPage");
        mainPageParams = (String) form.getStrings().get("mainPageParams");

        // The use_tunneling setting must be present and must be a Boolean, or open() throws.
        useTunneling = ((Boolean) form.getStrings().get("use_tunneling")).booleanValue();

        if (useTunneling) {
            tunnel = (DataReader) form.getStrings().get("tunnel");
        }

        instance.history = new ImageBatchLoader();
        return instance;
    }

    public static Browser getInstance() {
        return instance;
    }

    public final Object getSetting(Object key) {
        return this.settings.get(key);
    }

    public final boolean navigate(String pageUrl, boolean addToHistory, boolean forceValid) {

        this.display.show();

        if ((pageUrl == null) || (pageUrl.length() == 0)) {
            return false;
        }

        // With forceValid, an open session makes navigate return at once without loading anything.
        if (forceValid && (this.session != null)) {
            return true;
        }

        System.gc();

        // If a load already ran, pending image loads are dropped and a fresh loader is used; on
        // the first navigation an empty page is shown.
        if (this.loaderThread != null) {
            if (this.history.loading) {
                this.history.cancel();
                this.history = new ImageBatchLoader();
            }
            // A page still loading is dropped, so that it cannot replace the new one; its cancel
            // stops the image loader too, which is renewed.
            if (this.loading) {
                this.loaderThread.cancel();
                this.history = new ImageBatchLoader();
            }

        } else {

            this.display.setMapView(new LayoutBlock(0, 0));
            this.refreshDisplay();
        }
        // wf:, https: and callto: links are not loaded while a session exists; wf: also closes the
        // browser if the session handles back.
        if (pageUrl.startsWith("wf:") && (this.session != null)) {

            if (this.session.isBackHandled()) {
                this.destroy(true);
            }
            return true;
        }

        if (pageUrl.startsWith("https:") && (this.session != null)) {
            return true;
        }

        if (pageUrl.startsWith("callto:") && ((this.session != null))) {
            return true;
        }

        this.startLoading(Net.resolveUrl(pageUrl), addToHistory);

        return true;

    }

    private boolean refreshDisplay() {
        if (this.display == null) {
            return false;
        }
        this.display.show();

        return true;
    }

    public final void destroy(boolean forUnloadOnly) {
        NavigationHistory.getInstance().clear();
        // the page's focusable items go too: a Cancel of the next session's first load resumes them
        ScreenNavigator.getInstance().suspendAll();

        this.display.resetVerticalScroll();

        // loaderThread must already be set; destroy before any navigation throws.
        this.loaderThread.cancel();

        this.history.cancel();
        this.history = null;

        if (forUnloadOnly) {
            this.session.handleCommand(this.session.closeCommand);
        }

        this.session = null;

        // wait until the loader thread has finished
        synchronized (this.loaderThread) {
            // The loader thread clears loading and calls notifyAll on itself when run() ends,
            // which releases this wait.
            while (this.loading) {
                try {
                    this.loaderThread.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        this.loaderThread = null;
        Browser.instance = null;
        this.display = null;

        System.gc();
    }

    public final void refresh(boolean forceRefresh) {
        if (forceRefresh) {
            String current = NavigationHistory.getInstance().current();
            this.startLoading(current, false);
            return;
        }
        this.display.updateCommands();
        this.display.repaint();
    }

    private void startLoading(String pageUrl, boolean addToHistory) {
        this.loading = true;

        this.display.updateCommands();

        ScreenNavigator.getInstance().suspendAll();
        LayoutBlock initialPage = new LayoutBlock(0, 0);

        this.loaderThread = new LoaderThread(pageUrl, initialPage, addToHistory);
        this.loaderThread.start();
    }

    private final class LoaderThread extends Thread {

        public String url = null;
        public LayoutBlock page = null;
        public ResourceLoader parser = null;
        private boolean cancelled = false;
        private boolean firstLoad = true;
        public StringBuffer log = new StringBuffer("[");

        LoaderThread(String pageUrl, LayoutBlock initialPage, boolean addToHistory) {
            this.url = pageUrl;
            page = initialPage;
            firstLoad = addToHistory;
            parser = new ResourceLoader(pageUrl, initialPage);
        }

        public final void run() {
            display.scrollToBottom();
            parser.load();

            System.gc();

            if (!cancelled) {
                display.mapView = null;
                System.gc();

                display.setMapView(page);
                if (firstLoad) {
                    NavigationHistory.getInstance().push(this.url);
                }
                if (reloadPending) {
                    NavigationHistory.getInstance().stepBack();
                    reloadPending = false;
                }

                history.loadImages();
            }

            if (!cancelled) {

                System.gc();
                page.layoutChildren();
                refresh(false);

                // page is taller than the screen: lay it out again with room for the scrollbar
                if (page.contentHeight > display.viewHeight) {
                    page.availableWidth = display.getWidth() - 8;
                    page.relayout();
                    history.items.setSize(0);
                    page.layoutChildren();
                    refresh(false);
                }

                history.loadImages();
            } else if (loaderThread == this) {
                ScreenNavigator.getInstance().resumeAll();
            }

            // A loader that a newer one replaced leaves the focus list, the flag and the screen to
            // that one.
            synchronized (this) {
                // Cleared before the notify, under the lock that destroy() reads it with, so
                // destroy() goes on only after this refresh.
                if (loaderThread == this) {
                    loading = false;
                    refresh(false);
                }
                notifyAll();
            }
        }

        public final synchronized void cancel() {
            history.cancel();
            cancelled = true;
            parser.cancel();
        }

        public final String getProgress() {
            log.setLength(1);
            // Units of 512 bytes shown as kilobytes with one decimal: 1536 bytes gives a=3, shown
            // as [1.5Kb].
            int a = (int) (parser.getLength() / 512L);
            log.append(a / 2).append('.').append(((a % 2) * 5)).append('K').append('b').append(']');
            return log.toString();
        }
    }

    public final String getProgress() {
        return this.loaderThread != null ? this.loaderThread.getProgress() : "";
    }


    public final boolean hasHistory() {
        return this.history.loading;
    }

    /**
     * Cancels the thread but does not wait for it; run() may still finish and set the page.
     */
    public final synchronized void stopLoading() {
        ScreenNavigator.getInstance().resumeAll();
        this.loading = false;

        this.refresh(false);
        this.loaderThread.cancel();
    }

    public final void addHistory(ImageElement image) {
        this.history.addItem(image);
    }

    public static boolean isCurrentPage() {
        return (mainPage + mainPageParams).equals(NavigationHistory.getInstance().current());
    }

    public final void reload() {
        this.navigate(mainPage + mainPageParams, true, false);
    }

    public final int getHistorySize() {
        return this.history.size();
    }

    public static boolean isUsingTunneling() {
        return useTunneling;
    }

    public static DataReader getTunnel() {
        return tunnel;
    }

}
