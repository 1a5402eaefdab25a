package com.wellelia.yyc_doctor.api;

/**
 * Height changes of MyRelativeLayout: toBig when it grows (keyboard hidden), toSmall when it shrinks.
 */
public interface OnSizeChangeListener {

    void toBig();

    void toSmall();
}
