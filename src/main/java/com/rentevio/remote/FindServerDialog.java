/*
 * Lists servers found by a UDP scan, lets the user pick one or scan a QR code, and hands the
 * chosen host to the remote controller. Clicks, scanner callbacks and the QR result are all routed
 * through ServerHandler, which changes the adapter's list on its own thread and holds the
 * connecting flag that blocks further connects and scans once a connection has been requested. A
 * scan starts in onShow and on refresh, and stops on refresh or dismiss. build creates the handler
 * and adapter, so it must run before onShow, onResume or any click. The last chosen host is saved
 * in preferences so the auto_connect path can probe it and reconnect without user input.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.rentevio.ik.discovery.ServerScanner;
import com.rentevio.ik.discovery.ServerScanner.ServerAddress;
import com.rentevio.ik.discovery.UdpServerScanner;

public class FindServerDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment implements ServerScanner.ServerListener {
    /**
     * Created in build; onShow, onResume and refreshServers read handler.connecting, so they
     * depend on build having run first.
     */
    private ServerHandler handler;
    private ServerAdapter adapter;
    /**
     * The running scanner, or null. Every place that replaces or drops it first stops it and
     * clears its listener, so an old scanner can no longer call onServerFound on this dialog.
     */
    private ServerScanner finder;

    /**
     * Holds the servers in the order they were found; the dialog and ServerHandler edit the
     * servers list directly and then notify. selected marks one row with a check icon.
     */
    private static class ServerAdapter extends BaseAdapter {
        private ServerAddress selected;
        private LayoutInflater inflater;
        private List<ServerAddress> servers;

        public ServerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.servers = new ArrayList<ServerAddress>(4);
        }

        public ServerAddress getSelected() {
            return selected;
        }

        public ServerAddress getServer(int position) {
            return servers.get(position);
        }

        /**
         * Notifies here so the check icon moves to the new row without the caller refreshing the
         * list.
         */
        public void setSelected(ServerAddress selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int position) {
            return getServer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(AppResources.Layouts.list_item_text1, null);
                // Stores the TextView as the row's tag, so a recycled row skips findViewById on
                // later calls.
                convertView.setTag(convertView.findViewById(AppResources.Ids.text));
            }
            ServerAddress address = getServer(position);
            TextView textView = (TextView) convertView.getTag();
            textView.setText(address.getName());
            // Uses equals, so a rediscovered server that equals the selected one still shows the
            // check even when it is a different object.
            if (selected != null && selected.equals(address))
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.Icons.ic_list_check, 0);
            else
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return convertView;
        }
    }

    /**
     * Holds the dialog weakly, so queued messages do not keep a closed dialog alive. connecting is
     * only ever set to true, by the first WHAT_ADDRESS or WHAT_RESET, and no code sets it back to
     * false; from then on further addresses and resets are ignored, found servers are dropped, and
     * no new scan starts.
     */
    private static class ServerHandler extends Handler {

        private static final int WHAT_ADDRESS = 1;
        private static final int WHAT_RESET = 2;
        private static final int WHAT_USEABLE_SERVER = 3;

        private WeakReference<FindServerDialog> dialog;
        private boolean connecting;

        private ServerHandler(FindServerDialog dialog) {
            this.dialog = new WeakReference<FindServerDialog>(dialog);
        }

        /**
         * Runs the list update through the message queue, so the adapter's list is only changed on
         * the handler's thread.
         */
        private void postServer(ServerAddress server) {
            Message msg = Message.obtain();
            msg.what = WHAT_USEABLE_SERVER;
            msg.obj = server;
            sendMessage(msg);
        }

        private void postAddress(String address, boolean fromQrCode) {
            Message msg = Message.obtain();
            msg.what = WHAT_ADDRESS;
            msg.obj = address;
            // arg1 is 1 when the address came from a QR code. In that case the string is passed to
            // connectReportingFailure instead of connectTo.
            msg.arg1 = fromQrCode ? 1 : 0;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // dialog is null once the fragment has been collected; WHAT_ADDRESS still saves and
            // connects without it, while WHAT_USEABLE_SERVER then does nothing.
            FindServerDialog dialog = this.dialog.get();
            switch (msg.what) {
                case WHAT_ADDRESS:
                    if (!connecting) {
                        connecting = true;
                        String address = (String) msg.obj;

                        // Saved before connecting, so connectLastServer probes this host next time
                        // whatever the result of this connect. commit writes synchronously.
                        AppState.getPrefs().edit().
                                putString("last_server", address)
                                .commit();

                        MiracastController controller = AppState.getRemoteControl();
                        if (controller != null) {
                            if (msg.arg1 == 1)
                                controller.connectReportingFailure(address);
                            else
                                controller.connectTo(address);
                        }

                        // 连接过程中不允许开始查找
                        if (dialog != null && dialog.isAttachedAndVisible()) {
                            dialog.dismiss();
                        }
                    }
                    break;
                case WHAT_USEABLE_SERVER:
                    if (!connecting && dialog != null) {
                        ServerAddress server = (ServerAddress) msg.obj;
                        // indexOf uses equals, so a server found again replaces its entry in
                        // place. Example: the list holds A and B, B is reported again under a new
                        // name, so set(1, B) runs and the size stays 2.
                        int index = dialog.adapter.servers.indexOf(server);
                        if (index == -1)
                            dialog.adapter.servers.add(server);
                        else
                            dialog.adapter.servers.set(index, server);
                        // The list is updated even when the dialog is hidden. onResume later calls
                        // notifyDataSetChanged to catch up the view.
                        if (dialog.isAttachedAndVisible())
                            dialog.adapter.notifyDataSetChanged();
                    }
                    break;
                case WHAT_RESET:
                    if (!connecting) {
                        // Reset also sets connecting, so it too blocks later connects and scans
                        // for the rest of this handler's life.
                        connecting = true;
                        MiracastController controller = AppState.getRemoteControl();
                        if (controller != null)
                            controller.reset();
                        // 连接过程中不允许开始查找
                        if (dialog != null && dialog.isAttachedAndVisible()) {
                            dialog.dismiss();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads the saved host. The probe runs on a new thread, and the host is posted only if
     * probeServer returns a server; otherwise nothing happens and the user picks from the list.
     */
    private void connectLastServer() {
        final String lastServer = AppState.getPrefs().getString("last_server", "");
        if (!TextUtils.isEmpty(lastServer)) {
            new Thread() {
                @Override
                public void run() {
                    ServerAddress server = ServerScanner.probeServer(lastServer, AppState.discoveryPort);
                    if (server != null) {
                        Log.i("FindServerDialog", "连接最后一次使用的服务");
                        // Posts rather than connecting here, so the connecting check and the
                        // preference write stay on the handler's thread.
                        handler.postAddress(lastServer, false);
                    }
                }
            }.start();
        }
    }

    /**
     * Stops any current scan, clears the list, puts back the server the controller is connected to
     * when it is ready, then starts a new scan unless a connection has been requested.
     */
    private void refreshServers() {
        if (finder != null) {
            finder.stop(false);
            finder.setListener(null);
            finder = null;
        }
        adapter.servers.clear();
        MiracastController controller = AppState.getRemoteControl();
        if (controller == null || !controller.isReady()) {
            // Only this branch needs an explicit notify; in the other branch setSelected notifies.
            adapter.notifyDataSetChanged();
        } else {
            ServerAddress server = new ServerAddress(controller.getServerAddress(), AppState.discoveryPort);
            server.setName(controller.getName());
            adapter.servers.add(server);
            adapter.setSelected(server);
        }

        // 连接过程中不允许开始查找
        if (!handler.connecting) {
            finder = new UdpServerScanner(AppState.discoveryPort);
            finder.setListener(this);
            finder.start();
        }
    }

    public static Builder newBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager, FindServerDialog.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pushes changes made while the dialog was hidden, because WHAT_USEABLE_SERVER notifies
        // only when attached and visible.
        adapter.notifyDataSetChanged();

        // WHAT_ADDRESS and WHAT_RESET dismiss only when visible, so a connection requested while
        // the dialog was hidden is caught here.
        if (handler.connecting) {
            dismiss();
        }
    }

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        View view = getActivity().getLayoutInflater()
                .inflate(AppResources.Layouts.dialog_find_server, null);
        builder.setView(view);

        ((TextView) view.findViewById(AppResources.Ids.title))
                .setText(AppResources.Strings.useable_servers);

        // Created before connectLastServer below, which posts to it from its thread.
        handler = new ServerHandler(this);

        adapter = new ServerAdapter(getActivity().getLayoutInflater());
        MiracastController controller = AppState.getRemoteControl();
        if (controller != null && controller.isReady()) {
            ServerAddress server = new ServerAddress(controller.getServerAddress(), AppState.discoveryPort);
            server.setName(controller.getName());
            adapter.servers.add(server);
            adapter.setSelected(server);
        }

        ListView listView = (ListView) view.findViewById(AppResources.Ids.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != -1) {
                    ServerAddress server = adapter.servers.get(position);
                    ServerAddress selected = adapter.getSelected();
                    // Compares by reference: tapping the row already selected does nothing, while
                    // an equal entry that replaced it after rediscovery counts as a new choice.
                    // WHAT_ADDRESS still drops it once connecting is set.
                    if (selected != server) {
                        adapter.setSelected(server);
                        handler.postAddress(server.host, false);
                    }
                }
            }
        });

        // -- refresh and scan QR Code
        view.findViewById(AppResources.Ids.refresh)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshServers();
                    }
                });

        View scanQrCode = view.findViewById(AppResources.Ids.scanCode);
        scanQrCode.setActivated(true);
        scanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binds the scan to this fragment, so the result arrives in this dialog's
                // onActivityResult.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(FindServerDialog.this);
                integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                integrator.setOrientationLocked(false);
                integrator.setPrompt(FindServerDialog.this.getString(AppResources.Strings.scan_qrcode_prompt));
                integrator.initiateScan();
            }
        });

        // auto_connect is written by Builder.prepareArguments().
        Bundle args = getArguments();
        // Only with auto_connect set in the arguments does the dialog try the saved host without
        // user input.
        if (args != null && args.getBoolean("auto_connect", false)) {
            connectLastServer(); // 尝试直连最近一次的服务
        }

        return builder;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for request codes that did not come from the scan, so
        // other results fall through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // 处理二维码扫描结果
        if (result != null) {
            if (result.getContents() != null) {
                String resultString = String.valueOf(result.getContents());
                try {
                    JSONObject json = new JSONObject(resultString);
                    if (json.has("action") && json.has("data")) {
                        if ("connect".equals(json.getString("action"))) {
                            Uri uri = Uri.parse(json.getString("data"));
                            if (uri != null && "tcp".equals(uri.getScheme())) {
                                String host = uri.getHost();
                                int port = uri.getPort();
                                if (host != null && port == AppState.discoveryPort) {
                                    handler.postAddress(host, true);
                                }
                            } else {
                                Toast.makeText(getActivity(),
                                        AppResources.Strings.toast_qr_code_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                AppResources.Strings.toast_qr_code_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),
                            AppResources.Strings.toast_qr_code_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onServerFound(ServerAddress server) {
        handler.postServer(server);
    }

    protected boolean isAttachedAndVisible() {
        // Guards dismiss, which is only valid while the fragment is added.
        return isAdded() && isVisible();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stopping here ends the scan on every dismissal, including the one WHAT_ADDRESS triggers.
        if (finder != null) {
            finder.stop(false);
            finder.setListener(null);
            finder = null;
        }
        // forward to the host activity
        FragmentActivity parent = getActivity();
        // Forwards the dismissal so the host activity can react when it implements
        // OnDismissListener.
        if (parent != null && parent instanceof DialogInterface.OnDismissListener) {
            DialogInterface.OnDismissListener listener = (DialogInterface.OnDismissListener) parent;
            listener.onDismiss(dialog);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // No scan starts once a connection has been requested, because the handler would drop its
        // results anyway.
        if (!handler.connecting) {
            finder = new UdpServerScanner(AppState.discoveryPort);
            finder.setListener(this);
            finder.start();
        }
    }

    /**
     * Adds the autoConnect option, carried to the dialog as the auto_connect argument that build
     * reads.
     */
    public static class Builder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
        private boolean autoConnect;

        protected Builder(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogFragmentClass) {
            super(context, fragmentManager, dialogFragmentClass);
        }

        /**
         * Let the dialog to connect to the last connected server without user operation
         */
        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle bundle = super.prepareArguments();
            // Adds to the bundle built by the superclass, so the standard dialog arguments are
            // kept.
            bundle.putBoolean("auto_connect", autoConnect);
            return bundle;
        }

        @Override
        protected Builder self() {
            // Returns this typed as Builder, so chained calls keep access to setAutoConnect.
            return asBuilder();
        }

        protected Builder asBuilder() {
            return this;
        }
    }
}
