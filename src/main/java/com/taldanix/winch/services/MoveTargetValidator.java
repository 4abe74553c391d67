/*
 * Checks that a move ended within an allowed drum-count window around a target cable length.
 * initStartCounts must be called before validateTarget, which otherwise throws UNEXPECTED_STATE.
 * The window comes from the start counts, the target's counts from WinchModelConfig, and the
 * undershoot and overshoot allowances. The side toward the start is clamped so an end behind the
 * starting point is rejected.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;

/*
 * Validates the response from a move command. Checks the final drum counts against
 * the expected range based on the target length, the undershoot/overshoot
 * allowances, and the drum counts at the start of the move.
 */
public class MoveTargetValidator {
    private final Service parent;
    private final CommandAPI api;
    private final WinchModelConfig wmc;
    private final double targetM;
    private final int undershootCounts, overshootCounts;
    /**
     * Boxed so that null can mark "not yet provided".
     */
    private Integer startCounts = null;
    
    public MoveTargetValidator(Service parent, CommandAPI api, WinchModelConfig wmc, double targetM,
                               int undershootCounts, int overshootCounts) {
        this.parent = Val.notNull(parent, "parent");
        this.api = Val.notNull(api, "api");
        this.wmc = Val.notNull(wmc, "wmc");
        this.targetM = targetM;
        this.undershootCounts = undershootCounts;
        this.overshootCounts = overshootCounts;
        parent.note("MoveTargetValidator target=" + StdNumberFormat.metersFmt.format(targetM)
                + " undershoot=" + undershootCounts + " overshoot=" + overshootCounts);
    }
    
    public void initStartCounts(int startCounts) {
        this.parent.note("MoveTargetValidator initStartCounts(" + startCounts + ')');
        this.startCounts = startCounts;
    }
    
    public void validateTarget(int endCounts) throws WinchException {
        StringBuilder sb = new StringBuilder();
        sb.append("validateTarget endCounts=").append(endCounts);
        if (this.startCounts == null) {
            this.parent.severe(sb + ": initStartCounts was not called");
            throw new WinchException(WinchException.Subtype.UNEXPECTED_STATE,
                    "starting drum counts not provided");
        }
        
        // Outward example: start 1000, target 5000, undershoot 200, overshoot 100 gives
        // 4800..5100, and undershoot 5000 would clamp min to 1000. Inward: start 5000, target 1000
        // gives 900..1200. Target equal to start takes the else branch, giving
        // target-overshoot..start.
        int targetCounts = this.wmc.countsAtLength(this.targetM);
        int minCounts, maxCounts;
        if (targetCounts > this.startCounts) {
            minCounts = Math.max(this.startCounts.intValue(), targetCounts - this.undershootCounts);
            maxCounts = targetCounts + this.overshootCounts;
        } else {
            minCounts = targetCounts - this.overshootCounts;
            maxCounts = Math.min(this.startCounts.intValue(), targetCounts + this.undershootCounts);
        }
        sb.append(" startCounts=").append(this.startCounts).append(" targetCounts=").append(targetCounts)
                .append(" minCounts=").append(minCounts).append(" maxCounts=").append(maxCounts);
        if ((endCounts >= minCounts) && (endCounts <= maxCounts)) {
            return;
        }
        // Positions are reported as estimated depths from the surface via CommandAPI, with raw
        // counts in parentheses.
        String message = "Failed to achieve target estimated depth from surface "
                       + StdNumberFormat.metersFmt.format(api.convertMetersOfCableToEstimatedDepthFromSurface(this.targetM))
                       + " (" + targetCounts + ") moving from "
                       + StdNumberFormat.metersFmt.format(api.convertMetersOfCableToEstimatedDepthFromSurface(this.wmc.lengthAtCounts(this.startCounts)))
                       + " (" + this.startCounts + "). Finished at "
                       + StdNumberFormat.metersFmt.format(api.convertMetersOfCableToEstimatedDepthFromSurface(this.wmc.lengthAtCounts(endCounts)))
                       + " (" + endCounts + ')';
        this.parent.severe(sb + ": out of expected range! " + message);
        throw new WinchException(WinchException.Subtype.MOVE_ERROR, message);
    }
}
