package kd.bos.instance;

public class Instance {
    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweightdeploy");
    }

    public static boolean isPausedServiceByMonitor() {
        return Boolean.getBoolean("paused.by.monitor");
    }
}
