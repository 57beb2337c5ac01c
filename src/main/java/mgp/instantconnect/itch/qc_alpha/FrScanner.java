/*
 * Turns a scanned QR code into a Wi-Fi connection. The fragment hosts a QR-only scanner whose
 * camera runs between onResume and onPause. Each decoded code goes to handleResult, which
 * Base64-decodes it, splits out the security type, SSID and password, and passes them to conectar.
 * conectar registers and enables the network, then polls connectivity. Through the shared
 * conectado flag it either opens a web page on success or restarts scanning with reiniciar on
 * timeout.
 */
package mgp.instantconnect.itch.qc_alpha;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class FrScanner extends Fragment implements ZXingScannerView.ResultHandler{
    private ZXingScannerView mScannerView;
    private LinearLayout qrCameraLayout;
    /**
     * Result of the latest connection attempt: set to true before each poll, set to false only
     * when polling times out, then read by the follow-up runnable.
     */
    Boolean conectado = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fr_scanner, container, false);
        qrCameraLayout = v.findViewById(R.id.layout_camara);
        // The anonymous subclass supplies CustomZXingScannerView as the viewfinder; the view is
        // built with the application context.
        mScannerView = new ZXingScannerView(getActivity().getApplicationContext()){
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomZXingScannerView(context);
            }
        };
        qrCameraLayout.addView(mScannerView);
        // With QR_CODE as the only format, handleResult is called only for QR codes.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts so the first decode has a receiver; onPause
        // stops the camera while the fragment is hidden.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }
    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }
    @Override
    public void handleResult(Result result) {
        System.out.println("Ya escaneo");
        try {
            // Text that is not valid Base64 makes decode throw, and the catch below reports it and
            // restarts the scanner.
            byte[] valueDecoded= Base64.decode(result.getText(), Base64.DEFAULT);
            String escaneado=new String(valueDecoded);
            if(escaneado.contains("WIFI")){

                Toast.makeText(getActivity().getApplicationContext(),"Red detectada",Toast.LENGTH_SHORT).show();

                // Example: "WIFI:T:WPA;S:Home;P:a:b;;" splits into "WIFI:T:WPA", "S:Home" and
                // "P:a:b", because trailing empty strings are dropped. That gives encrip "WPA" and
                // nombr "Home", and the limit of 2 keeps pas as "a:b". A missing field throws
                // ArrayIndexOutOfBoundsException.
                String[] wifi=escaneado.split(";");
                String encrip=wifi[0].split(":")[2];
                String nombr=wifi[1].split(":")[1];
                String pas=wifi[2].split(":",2)[1];
                System.out.println("SSID "+nombr);

                conectar(nombr,encrip,pas);

            }else{
                Toast.makeText(getActivity().getApplicationContext(),"El codigo detectado no pertenece a una red.",Toast.LENGTH_SHORT).show();
                mScannerView.stopCamera();
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
            }
        }catch (Exception e){
            Toast.makeText(getActivity().getApplicationContext(),"ERROR "+e,Toast.LENGTH_LONG).show();
            System.out.println("ERRROR "+e);
            reiniciar();

        }
    }

    public void conectar(String ssid, String encript, String key){
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects SSIDs and passphrases wrapped in double quotes.
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        if (encript.equals("WEP")) {
            // A WEP key of exactly 10 or 26 hex digits is passed unquoted as a hex key; any other
            // key is quoted as ASCII.
            wifiConfig.wepKeys[0] = key.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? key : String.format("\"%s\"", key);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (encript.equals("nopass")) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfig.preSharedKey = String.format("\"%s\"", key);
        }


        final Context contexto = getActivity().getApplicationContext();
        WifiManager wifiManager = (WifiManager) contexto.getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(wifiConfig);
        // Disconnecting, enabling the new network with disableOthers true, and reconnecting moves
        // the device onto the scanned network.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        Toast.makeText(getActivity().getApplicationContext(),"Conectando a "+ssid+"...",Toast.LENGTH_LONG).show();

        conectado=true;
        ThreadManager.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms; after the 21st poll, about 10.5 s, with no Wi-Fi connection
                // it sets conectado to false and stops.
                int i=0;
                ConnectivityManager Cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo Ni = Cm.getActiveNetworkInfo();
                // Wait up to ~10 seconds for an active Wi-Fi network
                while (Ni==null || Ni.getType()!=ConnectivityManager.TYPE_WIFI){
                    Ni = Cm.getActiveNetworkInfo();
                    i++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(i>20){
                        conectado=false;
                        break;
                    }
                }

            }
        }, new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time this runs, so getActivity() is not
                // touched then.
                if(!isAdded()) return;
                if(!conectado){
                    Toast.makeText(getActivity().getApplicationContext(),"No se encontr\u00f3 la red escaneada",Toast.LENGTH_LONG).show();
                    reiniciar();
                }else{
                    Uri uri = Uri.parse("https://forms.example/encuesta");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Restarts the camera with this fragment as handler so another code can be scanned after a
     * failure.
     */
    public void reiniciar(){
        mScannerView.stopCamera();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

}
