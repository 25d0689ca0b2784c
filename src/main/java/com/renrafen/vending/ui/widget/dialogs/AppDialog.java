package com.renrafen.vending.ui.widget.dialogs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;

/**
 * A dialog whose listener, unless one is set, is its host: the parent fragment or else the
 * activity, when it implements L. A dialog whose listener is not optional fails when attached to a
 * host that does not.
 */
public abstract class AppDialog<L> extends GenericAppDialog<L> {

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!isListenerOptional() && getListener() == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " needs a listener: its host implements none");
        }
    }

    @Nullable
    @Override
    protected L getListener() {
        L listener = super.getListener();
        if (listener != null) {
            return listener;
        }
        Class<?> type = listenerType();
        if (type.isInstance(getParentFragment())) {
            return cast(getParentFragment());
        }
        if (type.isInstance(getActivity())) {
            return cast(getActivity());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private L cast(Object host) {
        return (L) host;
    }

    /** L, read from the subclass declaration (class X extends AppDialog<X.Listener>). */
    private Class<?> listenerType() {
        Class<?> c = getClass();
        while (c.getSuperclass() != AppDialog.class) {
            c = c.getSuperclass();
        }
        Type l = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
        while (l instanceof TypeVariable) {
            l = resolve((TypeVariable<?>) l);
        }
        return l instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) l).getRawType() : (Class<?>) l;
    }

    /** The argument that the subclass below v's declaring class gives for v. */
    private Type resolve(TypeVariable<?> v) {
        Class<?> declaring = (Class<?>) v.getGenericDeclaration();
        Class<?> c = getClass();
        while (c.getSuperclass() != declaring) {
            c = c.getSuperclass();
        }
        int i = Arrays.asList(declaring.getTypeParameters()).indexOf(v);
        return ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[i];
    }
}
