// Stand-in for JEI's ISubtypeInterpreter: tells apart ingredients of one kind, e.g. items by their data; null data means no subtype.
package mezz.jei.api.ingredients.subtypes;

public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);

    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
