/*
 * Models the updater's lifecycle as a state machine. Each constant overrides nextState, which
 * returns the requested state when that transition is allowed from the current one. Otherwise it
 * prints the rejected transition to stdout and returns the current state unchanged. A caller
 * therefore always replaces its state with the result. Example: Init.nextState(DoUpdate) prints
 * "CurrentState : Init -(x)-> nextState : DoUpdate" and returns Init.
 */
package drarovex;

public enum State {
	Init {
		@Override
		public State nextState(State state) {
			// There is no default branch, so every unlisted state, including Init itself, falls
			// through to the rejection message.
			switch( state ) {
				case CheckUpdate : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return Init;
		}
	},
	CheckUpdate {
		@Override
		public State nextState(State state) {
			switch( state ) {
				// The three outcomes of an update check, plus closing, are the only ways out of
				// CheckUpdate.
				case FailedCheckUpdate : case NoNeedUpdate : case UpdateAvailable:
				case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return CheckUpdate;
		}
	},
	FailedCheckUpdate {
		@Override
		public State nextState(State state) {
			switch( state ) {
				case CheckUpdate : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return FailedCheckUpdate;
		}
	},
	NoNeedUpdate {
		@Override
		public State nextState(State state) {
			switch( state ) {
				case CheckUpdate : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return NoNeedUpdate;
		}
	},
	UpdateAvailable {
		@Override
		public State nextState(State state) {
			switch( state ) {
				// From UpdateAvailable the only forward step is DoUpdate; CheckUpdate re-runs the
				// check.
				case CheckUpdate : case DoUpdate : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return UpdateAvailable;
		}
	},
	DoUpdate {
		@Override
		public State nextState(State state) {
			switch( state ) {
				// DoUpdate can move on to DoDownload or go back to CheckUpdate.
				case CheckUpdate : case DoDownload : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return DoUpdate;
		}
	},
	DoDownload {
		@Override
		public State nextState(State state) {
			switch( state ) {
				// After DoDownload, CheckUpdate is rejected; the download either fails or proceeds
				// to DoInstall.
				case FailedUpdate : case DoInstall : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return DoDownload;
		}
	},

	DoInstall {
		@Override
		public State nextState(State state) {
			// DoInstall and CloseApp are the only states that reject CloseApp, so a close request
			// during install leaves the state at DoInstall until the install completes or fails.
			switch( state ) {
				case UpdateComplete : case FailedUpdate :
				 return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return DoInstall;
		}
	},

	UpdateComplete {
		@Override
		public State nextState(State state) {
			switch( state ) {
				case CheckUpdate : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return UpdateComplete;
		}
	},
	FailedUpdate {
		@Override
		public State nextState(State state) {
			switch( state ) {
				// FailedUpdate allows a retry through DoUpdate without a fresh check.
				case CheckUpdate : case DoUpdate : case CloseApp :
					return state;
			}
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			return FailedUpdate;
		}
	},
	CloseApp {
		@Override
		public State nextState(State state) {
			// no transition leaves CloseApp
			System.out.println(new StringBuilder("CurrentState : ").append(toString()).append(" -(x)-> nextState : ").append(state.toString()).toString());
			// Even CloseApp.nextState(CloseApp) prints the rejection line before returning
			// CloseApp.
			return CloseApp;
		}
	};

	/**
	 * Abstract, so every constant must supply its own transition table.
	 */
	public abstract State nextState(State state);

}
