// Stand-in: Google Play services' code scanner (the camera and its scanning screen) is a device and
// is not here. This Robolectric shadow of GmsBarcodeScanning.getClient gives a scanner that reads
// the code put in front of StandInCamera, as ML Kit's real Barcode, and fails when nothing is there.
// Registered for every run in src/test/resources/robolectric.properties.
package stubs

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object StandInCamera {
    /** The code in front of the camera; null when nothing is there. */
    var code: String? = null
}

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
            object : GmsBarcodeScanner {
                override fun getOptionalFeatures() = emptyArray<Feature>()
                override fun startScan(): Task<Barcode> = StandInCamera.code?.let { Tasks.forResult(Barcode(source(it))) }
                    ?: Tasks.forException(IllegalStateException("nothing in front of the camera"))
            }

        private fun source(code: String) = Proxy.newProxyInstance(
            BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)
        ) { _, method, _ ->
            when (method.name) {
                "getRawValue", "getDisplayValue" -> code
                "getRawBytes" -> code.toByteArray()
                "getFormat" -> Barcode.FORMAT_EAN_13
                "getValueType" -> Barcode.TYPE_ISBN
                else -> null
            }
        } as BarcodeSource
    }
}
