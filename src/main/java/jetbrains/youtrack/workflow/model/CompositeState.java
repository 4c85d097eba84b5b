/*
 * A state that holds named substates, forming a hierarchy addressed by paths of names. getState
 * walks the path one level at a time; it can create composite states for the intermediate names
 * and a simple state for the last name. The first substate added becomes the initial one, and
 * enterToState and getInitialState descend through it.
 */
package jetbrains.youtrack.workflow.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class CompositeState extends State {

    private Map<String, State> states;
    private State initialState;
    
    public CompositeState(String name, CompositeState superState) {
        super(name, superState);
        states = MapSequence.fromMap(new HashMap<String, State>(2));
    }

    /**
     * For example, with path {"A","B"}, index 0 and create true, "A" is created as a composite
     * state and "B" as a simple state inside it. With create false, a missing last name returns
     * null.
     */
    public SimpleState getState(boolean create, int index, String... path) {
        String stateName = path[index];
        State state = MapSequence.fromMap(states).get(stateName);
        if (index < path.length - 1) {
            if (state == null && create) {
                state = addState(new CompositeState(stateName, this));
            }
            return ((CompositeState) state).getState(create, index + 1, path);
        } else {
            if (state == null && create) {
                state = addState(new SimpleState(stateName, this));
            }
            return (SimpleState) state;
        }
    }

    @Override
    protected SimpleState enterToState(List<Action> actions) {
        // The composite's own enter action is added to the list before those of its initial
        // substate, so outer actions come first.
        addAction(actions, this.getEnter());
        State initial = this.initialState;
        assert initial != null : "Composite state has no substates";
        return initial.enterToState(actions);
    }
    
    private State addState(State state) {
        // Insertion order decides the initial state: only the first substate added becomes
        // initial.
        if (MapSequence.fromMap(states).isEmpty()) {
            initialState = state;
        }
        MapSequence.fromMap(states).put(state.getName(), state);
        return state;
    }
    
    SimpleState getInitialState() {
        // Descends through nested composite initial states until it reaches a simple one; it
        // returns null if there are no substates.
        return initialState != null && !(initialState instanceof SimpleState) ? ((CompositeState) this.initialState).getInitialState() : (SimpleState) this.initialState;
    }


}
