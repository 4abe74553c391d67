// Stand-in for the host's enum com.taldanix.regulus.services.ServiceState: a service's state and its stage.
package com.taldanix.regulus.services;

public enum ServiceState {
	Initialized(Stage.Starting),
	Running(Stage.Alive),
	Happy(Stage.Alive),
	Unhappy(Stage.Alive),
	ExitedHappy(Stage.Alive),
	Closed(Stage.Terminal),
	/** Not a state: "keep the current one". */
	Unchanged(null);

	public enum Stage {
		Starting, Alive, Terminal
	}

	public final Stage stage;

	ServiceState(Stage stage) {
		this.stage = stage;
	}
}
