// Stand-in for androidx.dynamicanimation's SpringForce: a damped harmonic spring towards
// finalPosition, stepped in closed form.
package springs;

import physics.MotionState;

public class SpringForce {
    /**
     * These public fields take any value with no check, unlike androidx's setStiffness and
     * setDampingRatio, which throw IllegalArgumentException for a stiffness not above 0 or a
     * negative damping ratio.
     */
    public double stiffness = 1500.0;
    public double dampingRatio = 0.5;
    public double finalPosition;
    public double valueThreshold = 0.75;
    public double velocityThreshold = 0.75 * 62.5;

    public SpringForce(double finalPosition) {
        this.finalPosition = finalPosition;
    }

    /** Value and velocity deltaMs after the given ones. */
    public MotionState step(long deltaMs, float value, float velocity) {
        double t = deltaMs / 1000.0;
        double omega = Math.sqrt(stiffness);
        double x0 = value - finalPosition;
        double x;
        double v;
        if (dampingRatio > 1) {
            double root = omega * Math.sqrt(dampingRatio * dampingRatio - 1);
            double gammaPlus = -dampingRatio * omega + root;
            double gammaMinus = -dampingRatio * omega - root;
            double b = (gammaMinus * x0 - velocity) / (gammaMinus - gammaPlus);
            double a = x0 - b;
            x = a * Math.exp(gammaMinus * t) + b * Math.exp(gammaPlus * t);
            v = a * gammaMinus * Math.exp(gammaMinus * t) + b * gammaPlus * Math.exp(gammaPlus * t);
        } else if (dampingRatio == 1) {
            double b = velocity + omega * x0;
            double decay = Math.exp(-omega * t);
            x = (x0 + b * t) * decay;
            v = (x0 + b * t) * decay * -omega + b * decay;
        } else {
            double damped = omega * Math.sqrt(1 - dampingRatio * dampingRatio);
            double sinCoeff = (dampingRatio * omega * x0 + velocity) / damped;
            double decay = Math.exp(-dampingRatio * omega * t);
            x = decay * (x0 * Math.cos(damped * t) + sinCoeff * Math.sin(damped * t));
            v = x * -omega * dampingRatio
                    + decay * (-damped * x0 * Math.sin(damped * t) + damped * sinCoeff * Math.cos(damped * t));
        }
        return new MotionState((float) (x + finalPosition), (float) v);
    }
}
