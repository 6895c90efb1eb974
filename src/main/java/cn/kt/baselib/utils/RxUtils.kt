package cn.kt.baselib.utils

import cn.kt.baselib.net.RequestHelper
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Works on an io thread and delivers on the main thread. */
fun <T> Flowable<T>.defaultScheduler(): Flowable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.defaultScheduler(): Observable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

@JvmName("defaultSchedulerOf")
fun <T> defaultScheduler(flowable: Flowable<T>): Flowable<T> = flowable.defaultScheduler()

@JvmName("defaultSchedulerOf")
fun <T> defaultScheduler(observable: Observable<T>): Observable<T> = observable.defaultScheduler()

/** Works and delivers on io threads. */
fun <T> Flowable<T>.ioScheduler(): Flowable<T> =
        subscribeOn(Schedulers.io()).observeOn(Schedulers.io())

/** Hands the subscription to the screen, which disposes of it when it goes. */
fun Disposable.bind(helper: RequestHelper) {
    helper.onBindHelper(this)
}

@JvmName("bindTo")
fun bind(disposable: Disposable, helper: RequestHelper) = disposable.bind(helper)
