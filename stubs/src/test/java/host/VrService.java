package host;

/**
 * Stand-in for the Gear VR "vr" system service (a device, found by the activity through reflection):
 * it holds the brightness it is given.
 */
public class VrService {
    private int brightness;

    public int getVRBright() {
        return brightness;
    }

    public void setVRBright(int brightness) {
        this.brightness = brightness;
    }
}
