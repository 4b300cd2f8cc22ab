package landscape.spine;

/**
 * A variant of an actor's animations: they are taken from [folder] ("folder/walk/..."), played at
 * [speedFactor] (NaN for the actor's own), and turns play [turnAnimation] when it is set.
 */
public class Animator {
    private String folder = "";
    private float speedFactor = Float.NaN;
    private String turnAnimation;

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    public String getTurnAnimation() {
        return turnAnimation;
    }

    public void setTurnAnimation(String turnAnimation) {
        this.turnAnimation = turnAnimation;
    }
}
