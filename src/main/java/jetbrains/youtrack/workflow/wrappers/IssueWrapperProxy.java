/*
 * Stands in for an issue wrapper that is bound to no issue of its own. Every overridden call looks
 * up the issue of the event context currently held by the scriptingContextHolder bean and forwards
 * to it. The lookup happens on each call, so one proxy instance follows whichever event context is
 * active, and calls need an active context whose issue is set. Only setString also runs the
 * inherited implementation after forwarding.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.wrappers.IssueWrapper;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;
import jetbrains.youtrack.workflow.model.EventContext;

public class IssueWrapperProxy extends IssueWrapper {
    /**
     * The base constructor gets nulls because this proxy keeps no entity or context of its own;
     * everything is read from the delegate.
     */
    public IssueWrapperProxy() {
        super(null, null);
    }

    /**
     * Resolved afresh on each call rather than cached, so the result tracks the context current at
     * call time; the holder's value is cast to EventContext and its issue is returned.
     */
    private IssueWrapper getDelegate() {
        return ((EventContext) ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get()).getIssue();
    }

    @Override
    public String getString(String name) {
        return getDelegate().getString(name);
    }

    @Override
    public String getNonLocalizedString(String name) {
        return getDelegate().getNonLocalizedString(name);
    }

    @Override
    public void setString(String fieldName, String value) {
        // The write goes to the current issue first, and only then to the inherited setString on
        // this proxy.
        getDelegate().setString(fieldName, value);
        super.setString(fieldName, value);
    }


    @Override
    public boolean hasProperty(String name) {
        return getDelegate().hasProperty(name);
    }

    @Override
    public boolean becomes(String propertyName, Object value) {
        return getDelegate().becomes(propertyName, value);
    }

    @Override
    public Object added(String propertyName) {
        return getDelegate().added(propertyName);
    }

    @Override
    public Object removed(String propertyName) {
        return getDelegate().removed(propertyName);
    }

    @Override
    public Object getOldValue(String name) {
        return getDelegate().getOldValue(name);
    }

    @Override
    public boolean isChanged(String name) {
        return getDelegate().isChanged(name);
    }

    @Override
    public boolean canBeReadBy(String fieldName, Object user) {
        return getDelegate().canBeReadBy(fieldName, user);
    }

    @Override
    public boolean canBeWrittenBy(String fieldName, Object user) {
        return getDelegate().canBeWrittenBy(fieldName, user);
    }

    @Override
    public boolean isNew() {
        return getDelegate().isNew();
    }

    @Override
    public boolean isRemoved() {
        return getDelegate().isRemoved();
    }

    @Override
    public void delete() {
        getDelegate().delete();
    }

    @Override
    public PersistentEntityWrapper set(String propertyName, Object value) {
        // Callers chaining on the result continue on whatever the delegate returns, not on this
        // proxy.
        return getDelegate().set(propertyName, value);
    }

    @Override
    public boolean has(String propertyName) {
        return getDelegate().has(propertyName);
    }

    @Override
    public Object get(String propertyName) {
        return getDelegate().get(propertyName);
    }

    @Override
    public Object invoke(String methodName, Object... args) {
        return getDelegate().invoke(methodName, args);
    }

    @Override
    public Object invoke(String methodName) {
        return getDelegate().invoke(methodName);
    }

    @Override
    public boolean hasMethod(String methodName) {
        return getDelegate().hasMethod(methodName);
    }

    @Override
    public Iterable<String> getAccessibleMethods() {
        return getDelegate().getAccessibleMethods();
    }

    @Override
    public Iterable<String> getAccessibleProperties() {
        return getDelegate().getAccessibleProperties();
    }

    @Override
    public String getEntityType() {
        return getDelegate().getEntityType();
    }

    @Override
    public Entity getOriginalEntity() {
        return getDelegate().getOriginalEntity();
    }

    @Override
    public Entity getEntity() {
        return getDelegate().getEntity();
    }
}
