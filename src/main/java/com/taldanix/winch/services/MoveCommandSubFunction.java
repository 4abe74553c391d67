/*
 * Maps move sub-functions to numeric codes; fromCode searches linearly and returns null for an
 * unknown code such as 5.
 */
package com.taldanix.winch.services;

public enum MoveCommandSubFunction {
    MOVE_HOME(1),
    MOVE_MANUAL(2),
    MOVE_AUTO(3),
    SEEK_HOME(4);

    public final int code;

    private MoveCommandSubFunction(int num) {
        this.code = num;
    }

    ;

    public static MoveCommandSubFunction fromCode(int code) {
        for (MoveCommandSubFunction cmd : MoveCommandSubFunction.values()) {
            if (cmd.code == code) {
                return cmd;
            }
        }
        return null;
    }
}
