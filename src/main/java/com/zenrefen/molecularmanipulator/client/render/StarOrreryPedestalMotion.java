package com.zenrefen.molecularmanipulator.client.render;

/// Motion of the star orrery's pedestal dial.
public final class StarOrreryPedestalMotion {
    //region Constants

    /// Draw-Y of the dial.
    public static final double DIAL_Y = -35.5 ;

    /// Tilt of the dial, in radians.
    public static final float DIAL_TILT = 0.12f ;

    /// Gentle angular speed in rad/s.
    public static final double DIAL_SPEED = 0.05 ;

    //endregion Constants

    private StarOrreryPedestalMotion() {}

    /// Spin angle of the dial. Stopped whenever no ring is lit or quality is off.
    public static float dialRotation( final long gameTime , final float partialTick ,
                                      final int litRings , final int quality ) {
        // A stopped dial reports angle 0, not a frozen angle.
        if ( litRings <= 0 || quality <= 0 ) return 0.0f ;
        // 20 ticks per second. Wrapping keeps the float precise at large game times. For example
        // gameTime 24000 is 1200 s, 60 rad, which wraps to about 3.45.
        final double time = ( gameTime + ( double ) partialTick ) / 20.0 ;
        return ( float ) ( time * DIAL_SPEED % ( 2.0 * Math.PI ) ) ;
    } //dialRotation()

} //StarOrreryPedestalMotion
