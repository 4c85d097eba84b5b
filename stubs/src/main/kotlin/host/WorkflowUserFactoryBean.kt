// Stand-in host's bean "workflowUser": the system user that workflows act as, made on first use.
package host

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.workflow.persistent.WorkflowUserImpl
import org.springframework.beans.factory.FactoryBean

class WorkflowUserFactoryBean : FactoryBean<Entity> {
    private fun find(): Entity? = TransientEntityStoreImpl.instance.persistentStore.getAll("WorkflowUser").firstOrNull()

    override fun getObject(): Entity = find() ?: TransientEntityStoreImpl.instance.transactional(isNew = true) {
        find() ?: WorkflowUserImpl.constructor()
    }

    override fun getObjectType() = Entity::class.java

    override fun isSingleton() = false
}
