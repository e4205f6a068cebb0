package com.ixvilia.jinzhuan.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Base screen that inflates [layoutId], binds it to the view binding B named in the subclass's
 * type argument and shows it. initData runs before initView, so the views can show what the data
 * step loaded.
 */
abstract class EngineActivity<B : ViewBinding>(@LayoutRes private val layoutId: Int) : AppCompatActivity() {

    lateinit var binding: B

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent, so the layout root's own layout params are ignored.
        val root = layoutInflater.inflate(layoutId, null)
        // bind(View) is static on the binding class, so it is invoked with a null receiver.
        binding = bindingClass().getMethod("bind", View::class.java).invoke(null, root) as B
        setContentView(binding.root)
        initData()
        initView()
    }

    /** The class B given by the nearest subclass that names EngineActivity's type argument. */
    private fun bindingClass(): Class<*> {
        var type: Class<*> = javaClass
        while (true) {
            val superType = type.genericSuperclass
            if (superType is ParameterizedType && superType.rawType == EngineActivity::class.java) {
                // The argument must be a concrete class; a type variable passed down from a
                // generic subclass fails this cast.
                return superType.actualTypeArguments[0] as Class<*>
            }
            type = type.superclass
        }
    }

    abstract fun initView()

    abstract fun initData()
}
