// Stand-in for Entity Model Features' traben.entity_model_features.models.IEMFEntity: EMF's view of an entity (mixed into entities by the real mod).
package traben.entity_model_features.models;

public interface IEMFEntity {
    String emf$getTypeString();

    void emf$setAnimationSuppressed(boolean suppressed);

    void emf$setModelSuppressed(boolean suppressed);
}
