package info.parsec.mutuamontanesa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * ImageButton that remembers where the last touch started, in coordinates local to the view.
 */
public class BotonCoordenadas extends ImageButton
{
  float lastX= -1, lastY= -1;

  public BotonCoordenadas(){ super(null); }

  // Estas 3 funciones son necesarias para que el widget sea empleado directamente en el layout de la actividad
  public BotonCoordenadas(Context context) { super(context); }
  public BotonCoordenadas(Context context, AttributeSet attrs) { super(context, attrs); }
  public BotonCoordenadas(Context context, AttributeSet attrs, int defStyle)
  { super(context, attrs, defStyle); }

  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    int accion= e.getAction();
    // Only ACTION_DOWN updates the position, and lastX and lastY stay -1 until the first touch.
    switch( accion ){
      case MotionEvent.ACTION_DOWN:
        lastX= e.getX();
        lastY= e.getY();
        break;
    }

    // The event is still passed on, so normal click handling happens.
    return super.onTouchEvent(e);
  }
}
