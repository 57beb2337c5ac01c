/*
 * Drives the Inicio activity under Robolectric through camera permission, scanning, joining a
 * Wi-Fi network and the camera's pause and resume. Each test first calls iniciar, which sets
 * controller and inicio, so every helper that reads inicio needs it to run first. escanear builds
 * a luminance frame holding the encoded text and hands it to the shadow camera's preview callback,
 * as if the camera had seen it. esperar and pausa let work on other threads finish and drain the
 * main looper. wifi, ultimaRed and redes read the shadow Wi-Fi and connectivity state that the
 * tests then check.
 */
package mgp.instantconnect.itch.qc_alpha;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;

import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Each job the app offers, run from Inicio; Robolectric's shadows stand in for the camera, the Wi-Fi and the browser.
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    private ActivityController<Inicio> controller;
    private Inicio inicio;

    @Before
    public void conCamara() {
        // Registers camera id 0 with the shadow before every test, so the scanner has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    private void iniciar(boolean conPermiso) {
        // The permission has to be granted before setup(), because setup() runs the lifecycle in
        // which the activity checks it; otherwise the activity takes the permission request path.
        if (conPermiso) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(Inicio.class).setup();
        inicio = controller.get();
    }

    private ZXingScannerView escaner() {
        // Relies on the scanner being the first child of layout_camara; the cast fails if the
        // layout holds something else first.
        return (ZXingScannerView) ((ViewGroup) inicio.findViewById(R.id.layout_camara)).getChildAt(0);
    }

    // Lets the main looper run, in real time as the camera and the network wait run on their own threads.
    private void esperar(BooleanSupplier listo) throws InterruptedException {
        // 1500 rounds with a 10 ms sleep bound the wait to about 15 seconds plus idle time; if
        // listo never holds, the method returns quietly and the test's next assertion reports it.
        for (int i = 0; i < 1500; i++) {
            shadowOf(getMainLooper()).idle();
            if (listo.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    private void pausa() throws InterruptedException {
        // A fixed one-second real-time wait, then a drain of the looper, for background work that
        // has no state the test can poll.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
    }

    private Camera camara() throws InterruptedException {
        // mCamera is private and is set only once the camera has been opened off the main thread,
        // so it is polled until it is non-null.
        esperar(() -> ReflectionHelpers.getField(escaner(), "mCamera") != null);
        return ReflectionHelpers.getField(escaner(), "mCamera");
    }

    private void escanear(String texto) throws Exception {
        escanear(texto, BarcodeFormat.QR_CODE);
    }

    // Shows the camera a frame holding the code of texto, dark modules as 0 in the Y plane; a barcode's bars
    // lie across, as the scanner turns each portrait frame before decoding.
    private void escanear(String texto, BarcodeFormat formato) throws Exception {
        Camera camara = camara();
        ((CameraPreview) ReflectionHelpers.getField(escaner(), "mPreview")).showCameraPreview();
        Camera.Size tam = camara.getParameters().getPreviewSize();
        // For a 640x480 preview, lado = 240, x0 = 200 and y0 = 120, which centres a square half
        // the shorter side wide.
        int lado = Math.min(tam.width, tam.height) / 2, x0 = (tam.width - lado) / 2, y0 = (tam.height - lado) / 2;
        // A YUV 4:2:0 frame holds width*height luma bytes plus half that again for chroma; 640x480
        // gives 460800 bytes.
        byte[] cuadro = new byte[tam.width * tam.height * 3 / 2];
        // -1 is 0xFF, so the whole frame starts white and only code modules are darkened.
        Arrays.fill(cuadro, (byte) -1);
        BitMatrix codigo = new MultiFormatWriter().encode(texto, formato, lado, lado);
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++)
                if (formato == BarcodeFormat.QR_CODE ? codigo.get(x, y) : codigo.get(y, x)) cuadro[(y0 + y) * tam.width + x0 + x] = 0;
        shadowOf(camara).invokePreviewCallback(cuadro);
        // Decoding results reach the activity through main-thread posts, so the looper is drained
        // before the test checks toasts.
        shadowOf(getMainLooper()).idle();
    }

    private static String base64(String texto) {
        // The scanned payloads in these tests carry their text Base64-encoded; all the strings
        // used are ASCII.
        return Base64.getEncoder().encodeToString(texto.getBytes());
    }

    private WifiManager wifi() {
        return (WifiManager) inicio.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private WifiConfiguration ultimaRed() {
        // first is the network id most recently passed to enableNetwork, used to look up its
        // stored configuration.
        return shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    private ConnectivityManager redes() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void arrancaElEscanerConLaCamaraPermitida() throws Exception {
        iniciar(true);
        assertEquals("No olvides activar tu Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNotNull(inicio.findViewById(R.id.publicidad).getAnimation());
        assertTrue(inicio.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof FrScanner);
        assertTrue(ReflectionHelpers.getField(escaner(), "mViewFinderView") instanceof CustomZXingScannerView);
        // After a CODE_128 scan the latest toast is still the Wi-Fi reminder.
        escanear("12", BarcodeFormat.CODE_128);
        assertEquals("No olvides activar tu Wi-Fi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pideLaCamaraYArrancaAlConcederla() throws Exception {
        iniciar(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activando c\u00e1mara."));
        ShadowActivity.PermissionsRequest pedido = shadowOf(inicio).getLastRequestedPermission();
        assertEquals(1, pedido.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedido.requestedPermissions);
        // Robolectric shows no permission dialog, so the result is passed straight to the handler
        // with request code 1.
        inicio.onRequestPermissionsResult(1, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast("Acceso permitido."));
        assertNotNull(camara());
    }

    @Test
    public void cierraSiSeNiegaLaCamara() {
        iniciar(false);
        inicio.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Es necesario permitir el acceso a la c\u00e1mara.", ShadowToast.getTextOfLatestToast());
        assertTrue(inicio.isFinishing());
    }

    @Test
    public void seUneALaRedEscaneadaYAbreLaEncuesta() throws Exception {
        iniciar(true);
        escanear(base64("WIFI:T:WPA;S:Encuesta;P:clave123;;"));
        assertTrue(ShadowToast.showedToast("Red detectada"));
        assertTrue(ShadowToast.showedToast("Conectando a Encuesta..."));
        WifiConfiguration config = ultimaRed();
        // SSID and key are wrapped in double quotes, as WifiConfiguration stores them.
        assertEquals("\"Encuesta\"", config.SSID);
        assertEquals("\"clave123\"", config.preSharedKey);
        // The survey opens only after a wait on another thread, so the test polls until an
        // activity start is queued.
        esperar(() -> shadowOf(inicio).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(inicio).getNextStartedActivity().getAction());
        // Pausing releases the camera and resuming opens a new one, so the next frame is taken as
        // a fresh scan.
        controller.pause().resume();
        escanear(base64("WIFI:T:WEP;S:Vieja;P:abcde;;"));
        config = ultimaRed();
        // WEP puts the key in wepKeys[0] and sets key management to NONE.
        assertEquals("\"abcde\"", config.wepKeys[0]);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        controller.pause().resume();
        escanear(base64("WIFI:T:nopass;S:Libre;P:;;"));
        config = ultimaRed();
        assertEquals("\"Libre\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // A nopass network gets no pre-shared key.
        assertNull(config.preSharedKey);
    }

    @Test
    public void vuelveAEscanearSiLaRedNoAparece() throws Exception {
        iniciar(true);
        // The failing addNetwork and the missing active network make the scanned network never
        // appear.
        shadowOf(wifi()).setAddNetworkFailure();
        NetworkInfo movil = redes().getActiveNetworkInfo();
        shadowOf(redes()).setActiveNetworkInfo(null);
        escanear(base64("WIFI:T:WPA;S:Lejana;P:clave;;"));
        pausa();
        // The original network info is restored before the app's wait ends, and the test then
        // expects the not-found toast.
        shadowOf(redes()).setActiveNetworkInfo(movil);
        esperar(() -> ShadowToast.showedToast("No se encontr\u00f3 la red escaneada"));
        assertTrue(ShadowToast.showedToast("No se encontr\u00f3 la red escaneada"));
        // No activity is started when the network is not found.
        assertNull(shadowOf(inicio).getNextStartedActivity());
        escanear(base64("hola"));
        assertEquals("El codigo detectado no pertenece a una red.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avisaDeOtrosCodigosYVuelveAEscanear() throws Exception {
        iniciar(true);
        escanear(base64("hola"));
        assertEquals("El codigo detectado no pertenece a una red.", ShadowToast.getTextOfLatestToast());
        escanear(base64("WIFI:T:WPA"));
        // A WIFI payload lacking the S and P fields gives a toast that begins with ERROR and the
        // exception name, and the scan after it is still handled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR java.lang.ArrayIndexOutOfBoundsException"));
        escanear(base64("hola"));
        assertEquals("El codigo detectado no pertenece a una red.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liberaLaCamaraAlPausarYLaReabreAlVolver() throws Exception {
        iniciar(true);
        Camera antes = camara();
        controller.pause();
        // The camera is released as soon as the activity pauses.
        assertTrue(shadowOf(antes).isReleased());
        controller.resume();
        assertNotSame(antes, camara());
        shadowOf(wifi()).setAddNetworkFailure();
        escanear(base64("WIFI:T:WPA;S:Encuesta;P:clave;;"));
        // The activity is destroyed while it is still waiting for the network.
        controller.pause().stop().destroy();
        shadowOf(redes()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        pausa();
        // Even though a connected Wi-Fi network shows up after the destroy, no activity is
        // started.
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void activarWiFiEnciendeLaRed() {
        iniciar(true);
        wifi().setWifiEnabled(false);
        // Wi-Fi is switched off first, so the check shows that activarWiFi turns it on.
        inicio.activarWiFi();
        assertTrue(wifi().isWifiEnabled());
    }
}
