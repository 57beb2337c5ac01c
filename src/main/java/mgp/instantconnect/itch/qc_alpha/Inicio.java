/*
 * Makes sure the app holds the camera permission before showing the scanner. onCreate either
 * starts at once or requests the permission with request code 1. onRequestPermissionsResult then
 * starts the scanner or closes the activity. iniciar blinks a promotional text and adds an
 * FrScanner fragment to the container.
 */
package mgp.instantconnect.itch.qc_alpha;

import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

public class Inicio extends AppCompatActivity{

    TextView publicidad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        if (tienePermisoCamara()){
            iniciar();
        } else {
            Toast.makeText(getApplicationContext(), "Activando c\u00e1mara.\nEn caso de ser necesario reinicie la aplicaci\u00f3n.", Toast.LENGTH_LONG).show();
            solicitarPermiso();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the first entry. A denial closes the activity because the
                // scanner needs the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Acceso permitido.", Toast.LENGTH_LONG).show();
                    iniciar();
                } else {
                    Toast.makeText(getApplicationContext(), "Es necesario permitir el acceso a la c\u00e1mara.", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
        }
    }

    public boolean tienePermisoCamara() {
        // Below Android 6.0 (API 23) permissions are granted at install time, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void solicitarPermiso() {
        // Request code 1 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA }, 1);
    }

    void iniciar(){
        Toast.makeText(getApplicationContext(),"No olvides activar tu Wi-Fi",Toast.LENGTH_LONG).show();

        //Publicidad
        publicidad = (TextView) findViewById(R.id.publicidad);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        publicidad.startAnimation(anim);

        //Escaner
        android.support.v4.app.Fragment fragmento = new FrScanner();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment is added into R.id.contenedor, and its camera starts in the fragment's own
        // onResume.
        transaction.add(R.id.contenedor,fragmento).commit();
    }

    public void activarWiFi(){
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

}
