/*
 * Tells the commons-pool2 pool how to manage native bridge objects: each new one is created and
 * init-ed, it counts as valid only while its status is SDK_INIT_OK, destroying it calls destroy,
 * and borrowing or returning needs no extra step.
 */
package net.sylaren.zyfsdk;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

class BridgeInstanceFactory implements PooledObjectFactory<ZyfAndroidArmBridge> {


	@Override
	public PooledObject<ZyfAndroidArmBridge> makeObject() throws Exception {
		return new DefaultPooledObject<>(new ZyfAndroidArmBridge().init());
	}

	@Override
	public void destroyObject(PooledObject<ZyfAndroidArmBridge> p) throws Exception {
		p.getObject().destroy();
	}

	@Override
	public boolean validateObject(PooledObject<ZyfAndroidArmBridge> p) {
		return p.getObject().getStatus() == SdkStatus.SDK_INIT_OK;
	}

	@Override
	public void activateObject(PooledObject<ZyfAndroidArmBridge> p) throws Exception {
		
	}

	@Override
	public void passivateObject(PooledObject<ZyfAndroidArmBridge> p) throws Exception {
		
	}

}
