/*
 * Combines the latest accelerometer and magnetometer readings into a rotation matrix, remaps it so
 * the X and Z axes are the reference, and logs azimuth, pitch and roll. Nothing is computed until
 * both sensors have reported at least once.
 */
package app.overlay;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

class OrientationListener implements SensorEventListener {
  private float[] accelValues;
  private float[] magnetValues;
	final FloatingWindow owner;
	
  OrientationListener(FloatingWindow floatingWindow) {
    owner = floatingWindow;
  }
  
  public void onAccuracyChanged(Sensor sensor, int accuracy) { }

  public void onSensorChanged(SensorEvent event) {
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        // Cloned so the stored reading stays fixed if the event's array is reused.
        accelValues = event.values.clone();
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        magnetValues = event.values.clone();
        break;
    }
    if (magnetValues == null  ||  accelValues == null)
      return;
    // A 16-element array makes getRotationMatrix fill a 4x4 matrix. It returns false when the
    // readings give no usable result, such as during free fall, and then nothing is logged.
    float r[] = new float[16];
    if (SensorManager.getRotationMatrix(r, null, accelValues, magnetValues)) {
      float out[] = new float[16];
      SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, out);
      // The three values are azimuth, pitch and roll in radians.
      float orientation[] = SensorManager.getOrientation(out, new float[3]);
      Log.i("TAG", String.format("%f, %f, %f", orientation[0], orientation[1], orientation[2]));
    }
  }
}
