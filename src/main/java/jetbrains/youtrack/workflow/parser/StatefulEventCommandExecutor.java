package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.StateMachine;

public class StatefulEventCommandExecutor extends EventCommandExecutor {
  private Entity prototype;

  public StatefulEventCommandExecutor(IField field, Event event, Entity prototype) {
    super(field, event);
    this.prototype = prototype;
  }

  protected void handleEvent(Entity entity) {
    StateMachine stateMachine;
    // With a prototype, the machine is looked up for that field in the project. Without
    // one, it is looked up by the event on the entity.
    if (!EntityOperations.equals(prototype, null)) {
      stateMachine = StateMachine.getStateMachine(AssociationSemantics.getToOne(entity, "project"), prototype);
    } else {
      stateMachine = StateMachine.getStateMachine(entity, event);
    }
    // If no machine is found, the event is ignored for this entity.
    if (stateMachine != null) {
      StateMachine.handleEvent(entity, stateMachine, event);
    }
  }
}
