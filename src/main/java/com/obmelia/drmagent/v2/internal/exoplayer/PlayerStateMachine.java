/*
 * Tracks a media player's state and rejects transitions its tables do not allow by throwing
 * DRMAgentException with INVALID_STATE. changeState checks a normal target with
 * isTransitionAllowed, which lists, for each target, the states it may be entered from. Entering
 * BUFFERING or SEEKING from certain states also pushes the old state, so that a later
 * LAST_PUSHED_STATE request can pop it back. changeState is synchronized, so the check, the push
 * and the update happen as one step. LAST_PUSHED_STATE and WILDCARD are markers and never become
 * the current state.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public final class PlayerStateMachine
{
    public static enum PlayerState
    {
        /**
         * A request, not a state: changeState replaces it with the entry popped from the stack.
         */
        LAST_PUSHED_STATE,
        /**
         * Appears only in isTransitionAllowed tables, where it stands for any current state;
         * asking to enter it throws.
         */
        WILDCARD,
        /**
         * Initial value of currentState. No transition leads back to it, and IDLE can be entered
         * only from here.
         */
        NONE,
        PLAYING,
        PREPARING,
        PREPARED,
        INITIALIZED,
        IDLE,
        STOPPED,
        PAUSED,
        SEEKING,
        BUFFERING,
        COMPLETE,
        END,
        ERROR,
        RELEASING
    }

    /**
     * Saved states for LAST_PUSHED_STATE. Pushes come only through isStatePushed, so entries are
     * PLAYING, PAUSED, PREPARING or SEEKING. Nested interruptions stack up: PLAYING to SEEKING to
     * BUFFERING leaves [PLAYING, SEEKING], and two restores return to SEEKING and then to PLAYING.
     */
    private Stack<PlayerState> stateStack = new Stack<PlayerState>();

    private PlayerState currentState = PlayerState.NONE;

    public synchronized void changeState(PlayerState st)
    {
        PlayerState prevState;
        if (st == PlayerState.LAST_PUSHED_STATE)
        {
            // Restoring on an empty stack throws and leaves both the stack and the current state
            // unchanged.
            if (this.stateStack.isEmpty())
            {
                throw new DRMAgentException("No pushed state available", DRMError.INVALID_STATE);
            }
            // Go and fetch the state from the state stack.
            prevState = this.stateStack.pop();
            final List<PlayerState> validTransitions;
            // The list is chosen by the popped state, and the popped state itself is looked up in
            // it; the current state plays no part in a restore. PLAYING, PAUSED, PREPARING and
            // SEEKING each appear in their own list, so every state the stack can hold is
            // restored.
            switch (prevState)
            {
                case PAUSED:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYING, PlayerState.SEEKING
                    });
                    break;
                case PREPARED:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PLAYING, PlayerState.SEEKING, PlayerState.STOPPED
                    });
                    break;
                case PLAYING:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PLAYING, PlayerState.SEEKING, PlayerState.STOPPED, PlayerState.COMPLETE
                    });
                    break;
                case SEEKING:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.COMPLETE, PlayerState.PREPARED, PlayerState.SEEKING
                    });
                    break;
                case BUFFERING:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.SEEKING, PlayerState.PREPARING, PlayerState.PLAYING
                    });
                    break;
                case PREPARING:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PREPARED, PlayerState.PREPARING
                    });
                    break;
                case IDLE:
                    validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.INITIALIZED
                    });
                    break;
                case INITIALIZED:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PREPARING, PlayerState.PREPARED
                    });
                    break;
                case STOPPED:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.PREPARING, PlayerState.PREPARED, PlayerState.STOPPED
                    });
                    break;
                case COMPLETE:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.STOPPED, PlayerState.PLAYING
                    });
                    break;
                case RELEASING:
                    validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.END
                    });
                    break;
                case ERROR:
                    validTransitions = Arrays.asList(new PlayerState[] {
                            PlayerState.END
                    });
                    break;
                default:
                    throw new DRMAgentException("Unknown playerstate: " + prevState, DRMError.INVALID_STATE);
            }
            boolean transitionAllowed = false;
            for (PlayerState ps : validTransitions)
            {
                if (prevState == ps)
                {
                    transitionAllowed = true;
                    break;
                }
            }
            if (transitionAllowed)
            {
                // The restored state replaces the marker, so the shared code below logs and stores
                // a real state.
                st = prevState;
            }
            else
            {
                DRMUtilities.logError("ExoplayerStateMachine", "Invalid state transition " + prevState + " -> " + prevState);
                throw new DRMAgentException("Invalid state transition " + prevState + " -> " + prevState, DRMError.INVALID_STATE);
            }
        }
        else
        {
            // Argument order is target first and current state second.
            boolean stateTransitionAllowed = isTransitionAllowed(st, this.currentState);
            if (!stateTransitionAllowed)
            {
                DRMUtilities.logError("ExoplayerStateMachine", "Invalid state transition " + this.currentState + " -> " + st);
                throw new DRMAgentException("Invalid state transition " + this.currentState + " -> " + st, DRMError.INVALID_STATE);
            }
        }
        // Shared by both paths: the old current state is pushed when isStatePushed says so, and
        // only then replaced.
        prevState = this.currentState;
        if (isStatePushed(prevState, st))
        {
            DRMUtilities.logDebug("ExoplayerStateMachine", "State %s pushes state %s", st, this.currentState);
            this.stateStack.push(this.currentState);
        }
        DRMUtilities.logDebug("ExoplayerStateMachine", "State transition: %s -> %s", this.currentState, st);
        this.currentState = st;
    }
    
    public PlayerState getCurrentState() {
        return currentState;
    }

    /**
     * A push happens only when PLAYING, PAUSED or PREPARING is left for BUFFERING or SEEKING, or
     * when SEEKING is left for BUFFERING; every other transition leaves the stack alone.
     */
    private boolean isStatePushed(PlayerState prev, PlayerState newState)
    {
        /*
         * States that are pushed here can be restored later with
         * LAST_PUSHED_STATE.
         */
        switch (prev)
        {
            case PLAYING:
            case PAUSED:
            case PREPARING: {
                switch (newState) {
                    case BUFFERING:
                    case SEEKING: return true;
                    default: return false;
                }
            }
            case SEEKING: {
                switch(newState) {
                    case BUFFERING: return true;
                    default: return false;
                }
            }
            default: return false;
        }
    }

    /**
     * Returns whether curState appears in the list for newState, or true outright when that list
     * is the single WILDCARD entry, as it is for RELEASING and ERROR. For example, PREPARED to
     * PLAYING passes because PREPARED is in PLAYING's list, while IDLE to PREPARING fails because
     * only INITIALIZED may precede PREPARING.
     */
    private boolean isTransitionAllowed(PlayerState newState, PlayerState curState)
    {
        // The list holds the states from which the new state may be entered.
        final List<PlayerState> validTransitions;
        switch (newState)
        {
            case PAUSED:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYING, PlayerState.SEEKING
                });
                break;
            case PREPARING:
                validTransitions = Arrays.asList(new PlayerState[] {
                    PlayerState.INITIALIZED
                });
                break;
            case PREPARED:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.INITIALIZED, PlayerState.PREPARING, PlayerState.SEEKING
                });
                break;
            case PLAYING:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.PLAYING, PlayerState.PREPARED, PlayerState.SEEKING, PlayerState.STOPPED, PlayerState.PAUSED
                });
                break;
            case SEEKING:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.PLAYING, PlayerState.PREPARED, PlayerState.PAUSED, PlayerState.COMPLETE
                });
                break;
            case BUFFERING:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.PREPARING, PlayerState.PLAYING, PlayerState.SEEKING
                });
                break;
            // NONE is never re-entered, so IDLE can be reached only once per machine.
            case IDLE:
                validTransitions = Arrays.asList(new PlayerState[] {
                    PlayerState.NONE
                });
                break;
            case INITIALIZED:
                validTransitions = Arrays.asList(new PlayerState[] {
                    PlayerState.IDLE
                });
                break;
            case STOPPED:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.PREPARING, PlayerState.PREPARED, PlayerState.STOPPED,
                        PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.BUFFERING, PlayerState.SEEKING
                });
                break;
            case COMPLETE:
                validTransitions = Arrays.asList(new PlayerState[] {
                        PlayerState.STOPPED, PlayerState.PLAYING
                });
                break;
            case RELEASING:
                validTransitions = Arrays.asList(new PlayerState[] {
                    PlayerState.WILDCARD
                });
                break;
            case ERROR:
                validTransitions = Arrays.asList(new PlayerState[] {
                    PlayerState.WILDCARD
                });
                break;
            // END is reachable only from RELEASING, which in turn may be entered from any state.
            case END:
                validTransitions = Arrays.asList(new PlayerState[] {
                    PlayerState.RELEASING
                });
                break;
            // Reached for NONE and WILDCARD targets; LAST_PUSHED_STATE never gets here because
            // changeState handles it before calling this method.
            default:
                throw new DRMAgentException("Unknown playerstate: " + newState, DRMError.INVALID_STATE);
        }
        final boolean isAllowed;
        if (validTransitions.size() == 1 && validTransitions.contains(PlayerState.WILDCARD))
        {
            Object[] logArgs = {newState, curState};
            isAllowed = true;
        }
        else
        {
            boolean transitionAllowed = false;
            for (PlayerState ps : validTransitions)
            {
                if (curState == ps)
                {
                    transitionAllowed = true;
                    break;
                }
            }
            isAllowed = transitionAllowed;
        }
        return isAllowed;
    }
}
