package unnamed;

import java.util.Hashtable;

/**
 * Single active browser session; open() replaces the static instance and destroy() clears it.
 */
public final class Browser {
    private BrowserScreen screen = null;

    private static Browser instance = null;

    private static String mainPage;
    private static String mainPageParams;

    public BrowserHost host = null;
    private LoaderThread loaderThread = null;

    public boolean loading = false;
    private Hashtable settings = null;
    private ImageBatchLoader imageLoader;

    /**
     * This flag signals that after loading, the history cursor must step back
     * one page.
     */
    public boolean stepBackPending = false;

    private static boolean useTunneling = false;
    private static DataReader tunnel;

    private Browser(Hashtable browserSettings) {
        this.settings = browserSettings;
    }

    public static Browser open(BrowserHost host) {

        System.gc();

        instance = new Browser(host.getStrings());
        instance.host = host;

        instance.screen = new BrowserScreen(host.getDisplay());

        mainPage = (String) host.getStrings().get("mainPage");
        mainPageParams = (String) host.getStrings().get("mainPageParams");

        // The use_tunneling setting must be present and must be a Boolean, or open() throws.
        useTunneling = ((Boolean) host.getStrings().get("use_tunneling")).booleanValue();

        if (useTunneling) {
            tunnel = (DataReader) host.getStrings().get("tunnel");
        }

        instance.imageLoader = new ImageBatchLoader();
        return instance;
    }

    public static Browser getInstance() {
        return instance;
    }

    public final Object getSetting(Object key) {
        return this.settings.get(key);
    }

    public final boolean navigate(String pageUrl, boolean addToHistory, boolean external) {

        this.screen.show();

        if ((pageUrl == null) || (pageUrl.length() == 0)) {
            return false;
        }

        // With external (a link to a new window), an open session makes navigate return at once
        // without loading anything.
        if (external && (this.host != null)) {
            return true;
        }

        System.gc();

        // If a load already ran, pending image loads are dropped and a fresh loader is used; on
        // the first navigation an empty page is shown.
        if (this.loaderThread != null) {
            if (this.imageLoader.loading) {
                this.imageLoader.cancel();
                this.imageLoader = new ImageBatchLoader();
            }
            // A page still loading is dropped, so that it cannot replace the new one; its cancel
            // stops the image loader too, which is renewed.
            if (this.loading) {
                this.loaderThread.cancel();
                this.imageLoader = new ImageBatchLoader();
            }

        } else {

            this.screen.setPage(new LayoutBlock(0, 0));
            this.refreshDisplay();
        }
        // wf:, https: and callto: links are not loaded while a session exists; wf: also closes the
        // browser if the host handles back.
        if (pageUrl.startsWith("wf:") && (this.host != null)) {

            if (this.host.isBackHandled()) {
                this.destroy(true);
            }
            return true;
        }

        if (pageUrl.startsWith("https:") && (this.host != null)) {
            return true;
        }

        if (pageUrl.startsWith("callto:") && ((this.host != null))) {
            return true;
        }

        this.startLoading(Net.resolveUrl(pageUrl), addToHistory);

        return true;

    }

    private boolean refreshDisplay() {
        if (this.screen == null) {
            return false;
        }
        this.screen.show();

        return true;
    }

    public final void destroy(boolean notifyHost) {
        NavigationHistory.getInstance().clear();
        // the page's focusable items go too: a Cancel of the next session's first load resumes them
        FocusNavigator.getInstance().suspendAll();

        this.screen.pageDown();

        // loaderThread must already be set; destroy before any navigation throws.
        this.loaderThread.cancel();

        this.imageLoader.cancel();
        this.imageLoader = null;

        if (notifyHost) {
            this.host.handleCommand(this.host.closeCommand);
        }

        this.host = null;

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
        this.screen = null;

        System.gc();
    }

    public final void refresh(boolean forceRefresh) {
        if (forceRefresh) {
            String current = NavigationHistory.getInstance().current();
            this.startLoading(current, false);
            return;
        }
        this.screen.updateCommands();
        this.screen.repaint();
    }

    private void startLoading(String pageUrl, boolean addToHistory) {
        this.loading = true;

        this.screen.updateCommands();

        FocusNavigator.getInstance().suspendAll();

        this.loaderThread = new LoaderThread(pageUrl, new LayoutBlock(0, 0), addToHistory);
        this.loaderThread.start();
    }

    private final class LoaderThread extends Thread {

        public String url = null;
        public LayoutBlock page = null;
        public ResourceLoader loader = null;
        private boolean cancelled = false;
        private boolean addToHistory = true;
        public StringBuffer progress = new StringBuffer("[");

        LoaderThread(String pageUrl, LayoutBlock initialPage, boolean addToHistory) {
            this.url = pageUrl;
            page = initialPage;
            this.addToHistory = addToHistory;
            loader = new ResourceLoader(pageUrl, initialPage);
        }

        public final void run() {
            screen.pageUp();
            loader.load();

            System.gc();

            if (!cancelled) {
                screen.page = null;
                System.gc();

                screen.setPage(page);
                if (addToHistory) {
                    NavigationHistory.getInstance().push(this.url);
                }
                if (stepBackPending) {
                    NavigationHistory.getInstance().stepBack();
                    stepBackPending = false;
                }

                imageLoader.loadImages();
            }

            if (!cancelled) {

                System.gc();
                page.layoutChildren();
                refresh(false);

                // page is taller than the screen: lay it out again with room for the scrollbar
                if (page.contentHeight > screen.viewHeight) {
                    page.availableWidth = screen.getWidth() - 8;
                    page.relayout();
                    imageLoader.items.setSize(0);
                    page.layoutChildren();
                    refresh(false);
                }

                imageLoader.loadImages();
            } else if (loaderThread == this) {
                FocusNavigator.getInstance().resumeAll();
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
            imageLoader.cancel();
            cancelled = true;
            loader.cancel();
        }

        public final String getProgress() {
            progress.setLength(1);
            // Units of 512 bytes shown as kilobytes with one decimal: 1536 bytes gives
            // halfKilobytes=3, shown as [1.5Kb].
            int halfKilobytes = (int) (loader.getLength() / 512L);
            progress.append(halfKilobytes / 2).append('.').append(((halfKilobytes % 2) * 5)).append('K').append('b').append(']');
            return progress.toString();
        }
    }

    public final String getProgress() {
        return this.loaderThread != null ? this.loaderThread.getProgress() : "";
    }


    public final boolean isLoadingImages() {
        return this.imageLoader.loading;
    }

    /**
     * Cancels the thread but does not wait for it; run() may still finish and set the page.
     */
    public final synchronized void stopLoading() {
        FocusNavigator.getInstance().resumeAll();
        this.loading = false;

        this.refresh(false);
        this.loaderThread.cancel();
    }

    public final void addImage(ImageElement image) {
        this.imageLoader.addItem(image);
    }

    public static boolean isMainPage() {
        return (mainPage + mainPageParams).equals(NavigationHistory.getInstance().current());
    }

    public final void openMainPage() {
        this.navigate(mainPage + mainPageParams, true, false);
    }

    public final int getImageCount() {
        return this.imageLoader.size();
    }

    public static boolean isUsingTunneling() {
        return useTunneling;
    }

    public static DataReader getTunnel() {
        return tunnel;
    }

}
