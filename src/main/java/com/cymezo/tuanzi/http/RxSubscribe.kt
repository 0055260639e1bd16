package com.cymezo.tuanzi.http

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Threads the requests run on (reused while busy, ended when idle). */
val cacheExecutor: Executor = Executors.newCachedThreadPool()

/**
 * Runs the request on executor and hands its result or error to the consumers on the main
 * thread, since they touch views.
 */
fun <T : Any> subscribeOnNextConsumerAndErrorConsumer(
    observable: Observable<T>,
    executor: Executor,
    onNext: Consumer<in T>,
    onError: Consumer<in Throwable>
): Disposable = observable.subscribeOn(Schedulers.from(executor))
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(onNext, onError)

/** As subscribeOnNextConsumerAndErrorConsumer; onComplete runs after a normal end. */
fun <T : Any> subscribeOnNextConsumerAndErrorAndComplete(
    observable: Observable<T>,
    executor: Executor,
    onNext: Consumer<in T>,
    onError: Consumer<in Throwable>,
    onComplete: Action
): Disposable = observable.subscribeOn(Schedulers.from(executor))
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(onNext, onError, onComplete)
